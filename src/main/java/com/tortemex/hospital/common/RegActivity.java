/*
 * Registration screen that loads the server's registration page in a WebView with JavaScript on.
 * MWebViewClient routes link taps and closes the waiting dialog, the chrome client shows load
 * progress in the title, and two bridge objects are exposed to the page's scripts.
 */
package com.tortemex.hospital.common;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;

import com.tortemex.hospital.BaseActivity;
import com.tortemex.hospital.R;
import com.tortemex.hospital.constant.ConstantUrl;
import com.tortemex.hospital.utils.MWebViewClient;
import com.tortemex.hospital.utils.MYJavascriptInterface;
import com.tortemex.hospital.webutils.MJavascriptInterface;
import com.tortemex.hospital.webutils.MWebChromeClient;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 注册页
 */
public class RegActivity extends BaseActivity {

	@ViewInject(R.id.webview)
	private WebView webView;

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the login layout, which must hold a view with id webview.
		setContentView(R.layout.activity_login);
		// Injection must follow setContentView, because the annotated view is looked up in the
		// layout just set; before that, webView stays null.
		ViewUtils.inject(this);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new MWebViewClient(webView, this, this));
		webView.setWebChromeClient(new MWebChromeClient(this));
		// 注册成功后网页调用 WebViewFunc.jsCallWebView 登录；RegFunc.returnHome 回到登录页
		webView.addJavascriptInterface(new MYJavascriptInterface(this, this, webView), "WebViewFunc");
		webView.addJavascriptInterface(new MJavascriptInterface(this), "RegFunc");
		// The bridges are added before loadUrl so the page's scripts can reach them on the first
		// load.
		webView.loadUrl(ConstantUrl.BASE + ConstantUrl.REG);
	}
}
