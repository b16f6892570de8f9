package com.tortemex.sdk.callback;

/**
 * 网络请求的监听，由两个基类界面实现；列表请求也交给它
 */
public interface IFOnNetworkListener extends IFListCallBack
{
}
