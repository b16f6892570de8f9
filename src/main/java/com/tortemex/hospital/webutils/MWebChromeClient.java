/*
 * Shows page load progress in the activity title.
 */
package com.tortemex.hospital.webutils;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 在标题栏显示网页的加载进度
 */
public class MWebChromeClient extends WebChromeClient {

	private Activity activity;
	private CharSequence title;

	public MWebChromeClient(Activity activity) {
		this.activity = activity;
		// Captured once; this base title is what each progress update appends to.
		this.title = activity.getTitle();
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		// A title "Reg" at progress 45 reads "Reg 45%"; at 100 the plain title returns.
		activity.setTitle(newProgress < 100 ? title + " " + newProgress + "%" : title);
	}
}
