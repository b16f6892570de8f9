/*
 * Click listener that is constructed with a WebView and keeps it as its only state.
 */
package com.tortemex.hospital.ui.activity;

import android.view.View;
import android.webkit.WebView;

/**
 * 共用一个Activity时候,区分响应
 */
public class ButtonListener implements android.view.View.OnClickListener {

	private WebView webView;

	public ButtonListener(WebView webView) {
		this.webView = webView;
	}

	@Override
	public void onClick(View v) {
	}

}
