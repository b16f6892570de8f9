/*
 * Wraps Toast so each caller shows its text with the short duration.
 */
package com.tortemex.sdk.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示
 */
public class MU_Toast
{
	/**
	 * 显示一条短提示
	 */
	public static void showDefaultToast(Context context, String text)
	{
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
