/*
 * Reads and writes string values in one private SharedPreferences file shared by every caller,
 * such as the cid and nickname.
 */
package com.tortemex.sdk.action;

import android.content.Context;

/**
 * 应用保存的值（SharedPreferences）
 */
public class ActionCommon
{
	private static final String PREFERENCE_NAME = "tortemex";

	public static String readPreference(Context context, String key, String defValue)
	{
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getString(key, defValue);
	}

	public static void writePreference(Context context, String key, String value)
	{
		// commit writes synchronously, so a read right after sees the value; HomeTest relies on
		// this when it writes the cid before building the screen.
		context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
