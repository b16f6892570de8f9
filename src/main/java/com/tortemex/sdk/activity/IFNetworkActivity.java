package com.tortemex.sdk.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.tortemex.sdk.action.IFNetworkErrorHinter;
import com.tortemex.sdk.action.IFNetworkGeneralAction;
import com.tortemex.sdk.callback.IFOnNetworkListener;
import com.tortemex.sdk.manager.IFNetworkManager;
import com.tortemex.sdk.widget.MU_Dialog;
import com.loopj.android.http.RequestParams;

/**
 * 基于Activity实现网络操作自动化，如自动显示等待提示框、自动隐藏等待框<br>
 * 以及根据错误自动提示操作员错误信息 <br>
 * <br>
 * 在该{@link IFNetworkActivity}中调用其中实现的网络接口，获取数据成功后<br>
 * 或失败返回后，都将自动调用onSuccessReply(Object result, int queryCode)或<br>
 * onFailureReply(String message, int queryCode)，前者的result为业务数据，后者的message为错误信息。
 */
public class IFNetworkActivity extends Activity implements IFOnNetworkListener
{
	private ProgressDialog waitingDialog;
	protected Activity instance = this;
	private boolean isShowWaitingDialog = true;

	/**
	 * 设置在网络请求过程中的等待框，默认无需设置
	 * @param dialog 等待框
	 */
	public void setWaitingDialog(ProgressDialog dialog)
	{
		this.waitingDialog = dialog;
	}

	/**
	 * Get接口通信，返回结果为classOfT类型的对象
	 * @param URL 网络请求接口
	 * @param params 接口需要的参数
	 * @param classOfT 结果类型
	 * @param queryCode 请求码
	 */
	protected void IFGetNetworkData(String URL, RequestParams params, Class<?> classOfT, int queryCode)
	{
		showWaitingDialog();
		IFNetworkGeneralAction.getData(this, URL, params, classOfT, queryCode);
	}

	/**
	 * Get接口通信，并自动将JSON数组根据separator进行分割成List集合<br>
	 * 返回的是分割好的集合，与{@link IFNetworkActivity#IFGetNetworkData(String, RequestParams, Class, int)}中的不同。
	 * @param URL 请求接口
	 * @param params 接口所需要的参数
	 * @param classOfT 结果类型
	 * @param queryCode 请求码
	 */
	protected void IFGetNetworkDataBySeperator(String URL, RequestParams params, Class<?> classOfT, int queryCode)
	{
		showWaitingDialog();
		IFNetworkGeneralAction.getDataBySeparitor(this, URL, params, classOfT, queryCode);
	}

	/**
	 * Get接口通信，返回的是JSON提示数据（如数据保存是否成功类的JSON提示）<br>
	 * 返回的是String类型的提示信息
	 * @param URL 请求接口
	 * @param params 接口所需要的参数
	 * @param queryCode 请求码
	 */
	protected void IFGetNetworkSimpleData(String URL, RequestParams params, int queryCode)
	{
		showWaitingDialog();
		IFNetworkGeneralAction.getSimpleData(this, URL, params, queryCode);
	}

	/**
	 * Get接口通信，返回的是一些提示信息集合（用分隔符分隔）<br>
	 * 返回的是分割好的String集合
	 * @param URL 请求接口
	 * @param params 接口所需要的参数
	 * @param queryCode 请求码
	 */
	protected void IFGetNetworkSimpleDataBySeperator(String URL, RequestParams params, int queryCode)
	{
		showWaitingDialog();
		IFNetworkGeneralAction.getSimpleDataBySeparitor(this, URL, params, queryCode);
	}

	/**
	 * Post接口通信方式，返回结果一般是JSON对象
	 * @param URL 请求接口
	 * @param params 接口所需要的参数
	 * @param classOfT 结果类型
	 * @param queryCode 请求码
	 */
	protected void IFPostNetworkData(String URL, RequestParams params, Class<?> classOfT, int queryCode)
	{
		showWaitingDialog();
		IFNetworkGeneralAction.postData(this, URL, params, classOfT, queryCode);
	}

	/**
	 * Post接口通信方式，返回结果一般是JSON提示数据（如数据保存是否成功类的JSON提示）
	 * @param URL 请求接口
	 * @param params 接口所需要的参数
	 * @param queryCode 请求码
	 */
	protected void IFPostNetworkSimpleData(String URL, RequestParams params, int queryCode)
	{
		showWaitingDialog();
		IFNetworkGeneralAction.postSimpleData(this, URL, params, queryCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		waitingDialog = MU_Dialog.makeProgressDialog(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSuccessReply(Object result, int queryCode)
	{
		waitingDialog.cancel();
	}

	@Override
	public void onFailureReply(String message, int queryCode)
	{
		waitingDialog.cancel();
		IFNetworkErrorHinter.hintError(this, message);
	}

	/**
	 * 显示或隐藏等待提示框
	 * @param show true显示等待提示框、false隐藏等待提示框
	 */
	protected void showWaitingDialog(boolean show)
	{
		if (show)
		{
			waitingDialog.show();
		}
		else
		{
			waitingDialog.cancel();
		}
	}

	@Override
	protected void onDestroy()
	{
		IFNetworkManager.client.cancelRequests(instance, true);
		waitingDialog.dismiss();
		super.onDestroy();
	}

	private void showWaitingDialog()
	{
		if (isShowWaitingDialog)
		{
			waitingDialog.show();
		}
	}

	/**
	 * 设置默认的网络操作等待提示框是否显示，为true显示等待框、否则不显示
	 * @param show true显示等待框、否则不显示
	 */
	public void IFsetShowWaitingDialog(boolean show)
	{
		this.isShowWaitingDialog = show;
	}
}
