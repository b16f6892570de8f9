package com.tortemex.sdk.manager;

import com.loopj.android.http.AsyncHttpClient;

/**
 * 网络请求的公共设置
 */
public class IFNetworkManager
{
	/** 所有请求共用的客户端 */
	public static AsyncHttpClient client = new AsyncHttpClient();

	/** 会话超时（提示"请登录"）后打开的登录界面，由调用方设置；为null时不跳转 */
	public static Class<?> loginClass;
}
