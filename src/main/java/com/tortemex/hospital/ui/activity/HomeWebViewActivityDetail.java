/*
 * Builds a page address from ConstantUrl.BASE plus the "pageName" and "QSID" intent extras and
 * loads it in a WebView with JavaScript on, a custom page client, a progress client and a
 * JavaScript bridge. Before loading, isUnderBase checks that the address keeps BASE's scheme and
 * host; if not, the activity closes without loading anything. Error text passed to ShowErrInfo is
 * queued and shown as long toasts on the main handler about 100 ms later.
 */
package com.tortemex.hospital.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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

public class HomeWebViewActivityDetail extends BaseActivity{
	MUSoftApplication app;
	String mVersion;
	private String pageName;

	@ViewInject(R.id.wv)
	private WebView wv ;
	UpdateManager mUpdateManager;
	protected Handler errorHandler = new Handler();
	/**
	 * First-in, first-out buffer shared by ShowErrInfo, which adds to it, and
	 * runnable_ShowErrinfo, which empties it.
	 */
	protected Queue<String> _queueerrinfo = new LinkedList<String>();
	/**
	 * Each call posts its own delayed run, but the first run shows every message queued so far.
	 * Runs that follow find the queue empty and show nothing. Any exception is swallowed.
	 */
	protected void ShowErrInfo(String strerrinfo) {
		try {
			_queueerrinfo.offer(strerrinfo);
			errorHandler.postDelayed(runnable_ShowErrinfo, 100);
		} catch (Exception e) {
		}
	}
	protected Runnable runnable_ShowErrinfo = new Runnable() {
		@Override
		public void run() {
			try {
				String errinfo = _queueerrinfo.poll();
				// poll returns null once the queue is empty, which ends the loop.
				while (errinfo != null) {
					Toast.makeText(HomeWebViewActivityDetail.this, errinfo, Toast.LENGTH_LONG).show();
					errinfo = _queueerrinfo.poll();
				}
			} catch (Exception e) {
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_webview);
		PushHospitalReceiver.clearNotifyID(this);
		ViewUtils.inject(this);
		
		initProgressDialog();
		
		
		app = new MUSoftApplication();
		mVersion = app.getAppVersion();
		


		pageName = getIntent().getStringExtra("pageName");
		MULog.d("pageName", pageName);

		wv.getSettings().setJavaScriptEnabled(true);
		
		String QSID = getIntent().getStringExtra("QSID");
		
		// pageName must be non-null because getQuerySeparator calls indexOf on it. If QSID is null, string
		// concatenation gives "QSID=null". Example: "a.html" becomes BASE + "a.html?QSID=…", and
		// "a.html?x=1" becomes BASE + "a.html?x=1&QSID=…".
		final String PATH = ConstantUrl.BASE + pageName + getQuerySeparator(pageName)
				+ "QSID=" + QSID;
		MULog.d("path", PATH);
		// A null QSID gives "QSID=null", but that is still accepted because only the scheme and
		// authority are compared. When the check fails, returning here means no page is loaded and
		// no client or bridge is attached.
		if (!isUnderBase(PATH)) {
			finish();
			return;
		}
		wv.loadUrl(PATH); // 这时候应该是网站的路径

		MWebViewClient mWebViewClient = new MWebViewClient(wv, instance, this);

		wv.setWebViewClient(mWebViewClient);

		// --------------------------------------
		// 下面是网页加载进度条
		MWebChromeClient mWebChromeClient = new MWebChromeClient(instance);
		
		wv.setWebChromeClient(mWebChromeClient);

		// -----------------------------------------------
		// 下面是H5向native发送request
		MYJavascriptInterface mJavascriptInterface = new MYJavascriptInterface(
				this, this,wv);
		// Scripts in the loaded page reach the bridge object as the global "WebViewFunc".
		wv.addJavascriptInterface(mJavascriptInterface, "WebViewFunc");

	}



	private String getQuerySeparator(String url) {
		return url.indexOf("?") == -1 ? "?" : "&";
	}

	public static boolean isUnderBase(String url) {
		Uri base = Uri.parse(ConstantUrl.BASE);
		Uri target = Uri.parse(url);
		return base.getScheme() != null
				&& base.getScheme().equalsIgnoreCase(target.getScheme())
				&& base.getEncodedAuthority() != null
				&& base.getEncodedAuthority().equalsIgnoreCase(target.getEncodedAuthority());
	}






	/**
	 * close() comes from BaseActivity and runs after the framework's own teardown.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.close();
	}


}
