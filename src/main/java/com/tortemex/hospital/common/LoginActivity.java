/*
 * Hosts the login page in a WebView, wiring custom page and chrome clients and a JavaScript
 * bridge, and clears stored notification ids on creation. Error text is queued and shown as toasts
 * through the activity's handler.
 */
package com.tortemex.hospital.common;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.tortemex.hospital.BaseActivity;
import com.tortemex.hospital.R;
import com.tortemex.hospital.constant.ConstantUrl;
import com.tortemex.hospital.received.PushHospitalReceiver;
import com.tortemex.hospital.utils.MWebViewClient;
import com.tortemex.hospital.utils.MYJavascriptInterface;
import com.tortemex.hospital.webutils.MWebChromeClient;
import com.tortemex.sdk.util.MULog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.LinkedList;
import java.util.Queue;

public class LoginActivity extends BaseActivity {

	protected Handler errorHandler = new Handler();
	protected Queue<String> _queueerrinfo = new LinkedList<String>(); 

	/**
	 * Queues the message and schedules a drain 100 ms later; the first drain shows every message
	 * queued within that window, and later drains find the queue empty. Exceptions are swallowed.
	 */
	protected void ShowErrInfo(String strerrinfo){
		try{
		_queueerrinfo.offer(strerrinfo);
		errorHandler.postDelayed(runnable_ShowErrinfo,100);
		}catch(Exception ex){}
	}	
	protected Runnable runnable_ShowErrinfo=new Runnable(){
		public void run(){ 
            try{
            String errinfo =_queueerrinfo.poll();
            while(errinfo!=null){
            	Toast.makeText(LoginActivity.this, errinfo, Toast.LENGTH_LONG).show();
                errinfo =_queueerrinfo.poll();
            } 
        	} catch(Exception ex){
        	}
        }		
	};	
	
	@ViewInject(R.id.webview)
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ViewUtils.inject(this);
		
		// 加载数据 UI
		initView();
		
		//恢复通知
		PushHospitalReceiver.clearNotifyID(this);
	}

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	private void initView() {
		
		// The t value is a random double such as 523417.809, so each launch's URL differs and the
		// cache-first mode set below cannot reuse a page stored under an earlier URL.
		String PATH = ConstantUrl.BASE+ConstantUrl.LOGIN+"?t="+String.valueOf(Math.random()*1000000);
		
		MULog.d("LoginActivity", PATH);
		
		//设置网页生效
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.loadUrl(PATH);

		// 解决跳到系统webview
		MWebViewClient mWebViewClient = new MWebViewClient(webView, this, this);
		webView.setWebViewClient(mWebViewClient);
		// 解决跳到系统webview拨打电话
		MWebChromeClient mWebChromeClient = new MWebChromeClient(this);
		webView.setWebChromeClient(mWebChromeClient);

		// 使用缓存
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// 注入接口方法
		MYJavascriptInterface mJavascriptInterface = new MYJavascriptInterface(this, this, webView);
		// Page scripts reach the bridge object under the name WebViewFunc.
		webView.addJavascriptInterface(mJavascriptInterface, "WebViewFunc");

	}

}
