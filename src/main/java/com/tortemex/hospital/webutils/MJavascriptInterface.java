/*
 * Exposes three methods to a web page's JavaScript: one reads the cached cid from preferences, one
 * stores user name, password and cid, and one opens LoginActivity. The store and the launch are
 * posted through a Handler rather than run inline, and every method works through the Context
 * given at construction.
 */
package com.tortemex.hospital.webutils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.tortemex.hospital.common.LoginActivity;
import com.tortemex.sdk.action.ActionCommon;

/**
 * 网页端的事件调用接口
 */
public class MJavascriptInterface {

	private Context context;

	public MJavascriptInterface(Context context) {
		this.context = context;
	}

	/**
	 * 获取 cid
	 * 
	 * @return 缓存的 cid，没有时为 "-1"
	 */
	@JavascriptInterface
	public String jsCallWebView() {
		// Returns "-1" when nothing was stored under "cid", the key the three-argument overload
		// writes.
		final String getCID = ActionCommon.readPreference(context, "cid", "-1");
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				System.out.println("000000000");
			}
		});
		return getCID;
	}

	/**
	 * 缓存用户名、密码和 CID
	 * 
	 * @param userName 用户名
	 * @param pwd 密码
	 * @param CID cid
	 */
	@JavascriptInterface
	public void jsCallWebView(final String userName, final String pwd,
			final String CID) {
		
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Key "usename" is spelled as it stands; any reader must use exactly the same key.
				ActionCommon.writePreference(context, "usename", userName);
				ActionCommon.writePreference(context, "password", pwd);
				ActionCommon.writePreference(context, "cid", CID);
				System.out.println("000000000");
			}
		});
	}

	/**
	 * 返回首页
	 */
	@JavascriptInterface
	public void returnHome() {
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(context, LoginActivity.class);
				context.startActivity(intent);
			}
		});
	}

}
