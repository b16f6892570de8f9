/*
 * WebViewClient that handles every navigation itself, and on each finished page calls the hosting
 * BaseActivity's close to end the waiting dialog.
 */
package com.tortemex.hospital.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tortemex.hospital.BaseActivity;
import com.tortemex.hospital.ui.activity.HomeWebViewActivityDetail;

/**
 * 在WebView内打开BASE上的链接，站外链接交给浏览器，电话链接交给拨号，页面加载完关闭等待框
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
		// Checked first, so a tel: link always goes to the dialler, whatever the site check would
		// say.
		if (url.startsWith(WebView.SCHEME_TEL)) {
			activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
		} else if (!HomeWebViewActivityDetail.isUnderBase(url)) {
			// 站外页面交给浏览器，不带着WebViewFunc等接口加载
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else {
			view.loadUrl(url);
		}
		// True tells the WebView not to load the URL itself, which is why the same-site branch
		// calls loadUrl explicitly.
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Runs for every finished page, including redirects and pages loaded while no dialog is
		// showing.
		baseActivity.close();
	}
}
