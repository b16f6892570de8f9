/*
 * Builds, without showing it, a spinner-style progress dialog with a fixed wait message; the
 * caller shows and dismisses it.
 */
package com.tortemex.sdk.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 对话框
 */
public class MU_Dialog
{
	/**
	 * 网络请求时的等待框
	 */
	public static ProgressDialog makeProgressDialog(Context context)
	{
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage("请稍候...");
		return dialog;
	}
}
