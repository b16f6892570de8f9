/*
 * Callback pair; each call carries its request's queryCode so one listener can tell replies apart.
 */
package com.tortemex.sdk.callback;

/**
 * 网络请求的回调：成功时result为业务数据（列表请求时为列表），失败时message为错误信息
 */
public interface IFListCallBack
{
	void onSuccessReply(Object result, int queryCode);

	void onFailureReply(String message, int queryCode);
}
