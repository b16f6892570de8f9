/*
 * Thin wrappers over android.util.Log for debug and error output, plus a tag built from a class's
 * simple name, such as "MULog".
 */
package com.tortemex.sdk.util;

import android.util.Log;

/**
 * 日志，消息为null时记为"null"
 */
public class MULog
{
	public static void d(String tag, String msg)
	{
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg)
	{
		Log.e(tag, String.valueOf(msg));
	}

	/**
	 * 由类名生成日志标签
	 */
	public static String makeLogTag(Class<?> cls)
	{
		return cls.getSimpleName();
	}
}
