package com.tortemex.hospital.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tortemex.hospital.BaseActivity;

/**
 * 在WebView内打开链接（不跳到系统浏览器），电话链接交给拨号，页面加载完关闭等待框
 */
public class MWebViewClient extends WebViewClient {

	private Activity activity;
	private BaseActivity baseActivity;

	public MWebViewClient(WebView webView, Activity activity, BaseActivity baseActivity) {
		this.activity = activity;
		this.baseActivity = baseActivity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith(WebView.SCHEME_TEL)) {
			activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
		} else {
			view.loadUrl(url);
		}
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		baseActivity.close();
	}
}
