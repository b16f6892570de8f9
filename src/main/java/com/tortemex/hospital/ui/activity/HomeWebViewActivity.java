/*
 * Full-screen WebView page. onCreate loads ConstantUrl.BASE plus the "pageName" extra with
 * JavaScript enabled, then attaches the app's page client, chrome client and JavaScript bridge.
 * Errors queued by ShowErrInfo are shown as long toasts by runnable_ShowErrinfo on errorHandler.
 * synCookies writes one cookie for a URL into the shared WebView cookie store.
 */
package com.tortemex.hospital.ui.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.tortemex.hospital.BaseActivity;
import com.tortemex.hospital.R;
import com.tortemex.hospital.common.MUSoftApplication;
import com.tortemex.hospital.constant.ConstantUrl;
import com.tortemex.hospital.received.PushHospitalReceiver;
import com.tortemex.hospital.util.UpdateManager;
import com.tortemex.hospital.utils.MWebViewClient;
import com.tortemex.hospital.utils.MYJavascriptInterface;
import com.tortemex.hospital.webutils.MWebChromeClient;
import com.tortemex.sdk.util.MULog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.LinkedList;
import java.util.Queue;

public class HomeWebViewActivity extends BaseActivity {
	@ViewInject(value = R.id.wv)
	private WebView wv;

	private String pageName; // 得到的页面的名称
	MUSoftApplication app;

	NotificationCompat.Builder mBuilder; // 通知栏的builder

	// 用于显示错误信息
	protected Handler errorHandler = new Handler();
	protected Queue<String> _queueerrinfo = new LinkedList<String>();
	protected Runnable runnable_ShowErrinfo = new Runnable() {
		@Override
		public void run() {
			try {
				String errinfo = _queueerrinfo.poll();
				while (errinfo != null) {
					// 显示错误信息
					Toast.makeText(HomeWebViewActivity.this, errinfo,
							Toast.LENGTH_LONG).show();
					errinfo = _queueerrinfo.poll();
				}
			} catch (Exception e) {
			}
		}
	};
	public boolean isPause = false;
	public boolean isCustom = false;
	public Boolean indeterminate = false;
	int notifyId = 102;
	int progress = 0;
	int downloadCount = 0;

	protected void ShowErrInfo(String strerrinfo) {
		try {
			// 加入队列
			_queueerrinfo.offer(strerrinfo);
			// The 100 ms delay lets several messages collect, and one run of runnable_ShowErrinfo
			// shows them all.
			errorHandler.postDelayed(runnable_ShowErrinfo, 100);
		} catch (Exception ex) {
		}
	}

	/**
	 * 设置cookie
	 * 
	 * @param context
	 * @param url
	 * @param cookie
	 */
	public void synCookies(Context context, String url, String cookie) {
		// 同步cookies
		CookieSyncManager.createInstance(this);
		// createInstance has to come before CookieSyncManager.getInstance(), which throws
		// otherwise. removeSessionCookie drops cookies that have no expiry before the new cookie
		// is set, and sync() flushes the store.
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// 先要调removeSessionCookie方法一次，以前得到的有过期时间的cookie被清除掉
		cookieManager.removeSessionCookie();
		cookieManager.setCookie(url, cookie);
		CookieSyncManager.getInstance().sync();

		app = new MUSoftApplication();

	}

	String mVersion;
	UpdateManager mUpdateManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mVersion = getAppVersion();
		setContentView(R.layout.activity_home_webview);
		ViewUtils.inject(this);
		// Opening this page resets the push counter, so the next push notification uses id 1
		// again.
		PushHospitalReceiver.clearNotifyID(this);
		// If the extra is absent, pageName is null, and the concatenation below produces BASE
		// followed by "null".
		pageName = getIntent().getStringExtra("pageName");
		MULog.d("pageName", pageName);
		// 使用WebView在APP内部显示内容
		String PATH = ConstantUrl.BASE + pageName;
		MULog.d("path", PATH);

		initProgressDialog();

		// JavaScript is enabled before the load so that scripts on the first page run.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.loadUrl(PATH); // 加载页面

		// 对页面进行监听
		MWebViewClient mWebViewClient = new MWebViewClient(wv,
				HomeWebViewActivity.this, HomeWebViewActivity.this);
		wv.setWebViewClient(mWebViewClient);

		// 设置进度条
		MWebChromeClient mWebChromeClient = new MWebChromeClient(
				HomeWebViewActivity.this);
		wv.setWebChromeClient(mWebChromeClient);

		// 与js里面方法的映射
		MYJavascriptInterface mJavascriptInterface = new MYJavascriptInterface(
				HomeWebViewActivity.this, HomeWebViewActivity.this, wv);
		// Page scripts reach the bridge object as the global WebViewFunc.
		wv.addJavascriptInterface(mJavascriptInterface, "WebViewFunc");
		mJavascriptInterface.initNotify();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		close();
	}

	/**
	 * 获取当前程序的版本号
	 */
	public String getAppVersion() {
		String versionName = "1.0";
		try {
			// ---get the package info---
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			// Falls back to "1.0" when versionName is null or empty, or when the lookup throws.
			// For example, a package whose versionName is "2.3" returns "2.3".
			if (pi.versionName != null
					&& pi.versionName.length() > 0) {
				versionName = pi.versionName;
			} else {
				versionName = "1.0";
			}
		} catch (Exception e) {

		}
		return versionName;
	}
}
