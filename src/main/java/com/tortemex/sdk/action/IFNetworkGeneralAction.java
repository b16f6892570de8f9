/*
 * Static entry points that send GET or POST requests through the one shared AsyncHttpClient, each
 * with a response handler carrying the listener, URL, result class and queryCode. The bound L
 * extends Context & IFOnNetworkListener lets one activity serve both as the request's context and
 * as the receiver of replies, which it tells apart by queryCode. Two handler kinds are used:
 * IFNetworkResponseHandler for object results and IFNetworkListResponseHandler for IFListData
 * results.
 */
package com.tortemex.sdk.action;

import android.content.Context;

import com.tortemex.sdk.callback.IFOnNetworkListener;
import com.tortemex.sdk.manager.IFNetworkManager;
import com.tortemex.sdk.model.IFSeparatedData;
import com.tortemex.sdk.model.IFSimpleData;
import com.loopj.android.http.RequestParams;

/**
 * 通过{@link IFNetworkManager#client}发出请求，回复交给listener。每个请求以listener为context，
 * 界面销毁时可一并取消。
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class IFNetworkGeneralAction
{
	/**
	 * GET，结果为classOfT类型的对象
	 */
	public static <L extends Context & IFOnNetworkListener> void getData(L listener, String URL, RequestParams params, Class<?> classOfT, int queryCode)
	{
		// The listener doubles as the context argument of AsyncHttpClient.get, under which the
		// request is grouped.
		IFNetworkManager.client.get(listener, URL, params, new IFNetworkResponseHandler(listener, URL, classOfT, queryCode));
	}

	/**
	 * POST，结果为classOfT类型的对象
	 */
	public static <L extends Context & IFOnNetworkListener> void postData(L listener, String URL, RequestParams params, Class<?> classOfT, int queryCode)
	{
		IFNetworkManager.client.post(listener, URL, params, new IFNetworkResponseHandler(listener, URL, classOfT, queryCode));
	}

	/**
	 * GET，结果为classOfT（IFListData）交出的列表
	 */
	public static <L extends Context & IFOnNetworkListener> void getDataBySeparitor(L listener, String URL, RequestParams params, Class<?> classOfT, int queryCode)
	{
		// classOfT is meant to implement IFListData, whose getListItem decides the result, such as
		// msg for IFSimpleData.
		IFNetworkManager.client.get(listener, URL, params, new IFNetworkListResponseHandler(listener, URL, classOfT, queryCode));
	}

	/**
	 * GET，结果为回复的提示信息msg
	 */
	public static <L extends Context & IFOnNetworkListener> void getSimpleData(L listener, String URL, RequestParams params, int queryCode)
	{
		// Same list handler with IFSimpleData, so the result is the reply's msg.
		getDataBySeparitor(listener, URL, params, IFSimpleData.class, queryCode);
	}

	/**
	 * POST，结果为回复的提示信息msg
	 */
	public static <L extends Context & IFOnNetworkListener> void postSimpleData(L listener, String URL, RequestParams params, int queryCode)
	{
		// Builds the list handler directly, because this class has no POST counterpart of
		// getDataBySeparitor.
		IFNetworkManager.client.post(listener, URL, params, new IFNetworkListResponseHandler(listener, URL, IFSimpleData.class, queryCode));
	}

	/**
	 * GET，结果为按{@link IFSeparatedData#SEPARATOR}分割好的提示信息列表
	 */
	public static <L extends Context & IFOnNetworkListener> void getSimpleDataBySeparitor(L listener, String URL, RequestParams params, int queryCode)
	{
		getDataBySeparitor(listener, URL, params, IFSeparatedData.class, queryCode);
	}
}
