/*
 * Base screen that fetches the notification manager once created and wraps the inherited waiting
 * dialog in a show call and a close call; MWebViewClient calls close whenever a page finishes
 * loading.
 */
package com.tortemex.hospital;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tortemex.sdk.activity.IFNetworkActionBarActivity;

/**
 * 所有界面的基类：通知管理、默认通知意图、网页加载时的等待框
 */
public class BaseActivity extends IFNetworkActionBarActivity {

	/** 下载进度等通知 */
	public NotificationManager mNotificationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public PendingIntent getDefaultIntent(int flags) {
		// Every call uses request code 1 and an empty Intent, so the flags argument decides how a
		// matching existing PendingIntent is treated.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, new Intent(), flags);
		return pendingIntent;
	}

	/**
	 * 显示等待框，直到网页加载完成
	 */
	public void initProgressDialog() {
		showWaitingDialog(true);
	}

	/**
	 * 关闭等待框，没有显示时什么也不做
	 */
	public void close() {
		showWaitingDialog(false);
	}
}
