/*
 * Shows a network error message to the user as a short toast through MU_Toast.
 */
package com.tortemex.sdk.action;

import android.content.Context;

import com.tortemex.sdk.widget.MU_Toast;

/**
 * 把网络错误提示给操作员
 */
public class IFNetworkErrorHinter
{
	public static void hintError(Context context, String message)
	{
		MU_Toast.showDefaultToast(context, message);
	}
}
