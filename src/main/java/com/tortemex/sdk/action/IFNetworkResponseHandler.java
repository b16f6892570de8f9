/*
 * Same flow as the list handler but for any result type: the whole Gson-mapped object, not a list
 * taken from it, goes to IFOnNetworkListener.onSuccessReply when its public "state" field equals
 * "1". Otherwise its "msg" is reported, and a "请登录" message sends an Activity or support Fragment
 * callback to IFNetworkManager.loginClass, finishing the current screen.
 */
package com.tortemex.sdk.action;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.Gson;
import com.tortemex.sdk.callback.IFOnNetworkListener;
import com.tortemex.sdk.manager.IFNetworkManager;
import com.tortemex.sdk.util.MULog;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class IFNetworkResponseHandler<T> extends AsyncHttpResponseHandler
{
	private IFOnNetworkListener callBack;
	private String URL;
	/**
	 * Gson target; it must declare public String fields "state" and "msg", since they are read by
	 * reflection.
	 */
	private Class<T> classOfT;
	private int queryCode;

	public IFNetworkResponseHandler(IFOnNetworkListener callBack, String URL, Class<T> classOfT, int queryCode)
	{
		this.URL = URL;
		this.callBack = callBack;
		this.classOfT = classOfT;
		this.queryCode = queryCode;
	}

	@Override
	public void onSuccess(String response)
	{
		// 去掉UTF-8的BOM头
		if (response.startsWith("\ufeff"))
		{
			response = response.substring(1);
		}
		try
		{
			JSONObject object = new JSONObject(response);
			Log.d(URL, object.toString(4));

			Gson gson = new Gson();
			T data = gson.fromJson(object.getJSONObject("json").toString(), classOfT);
			Class dataClass = data.getClass();
			Field stateField = dataClass.getField("state");
			// Compared as a string: "1" is success, while "0" or "" is failure; a null state
			// throws and is reported as "未知错误".
			if (((String) stateField.get(data)).equals("1"))
			{
				callBack.onSuccessReply(data, queryCode);
			}
			else
			{
				Field msgField = dataClass.getField("msg");
				String msg = (String) msgField.get(data);
				// The failure is reported before the relogin check, so the callback receives msg
				// even when its screen is then closed.
				callBack.onFailureReply(msg, queryCode);
				if (msg.contains("请登录") && IFNetworkManager.loginClass != null)
				{
					if (callBack instanceof Activity)
					{
						MULog.d(MULog.makeLogTag(getClass()), "In---Activity---SessionTimeout, relogin");
						Activity act = (Activity) callBack;
						Intent intent = new Intent();
						intent.setClass(act, IFNetworkManager.loginClass);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						act.startActivity(intent);
						act.finish();
					}
					// Checked separately from the Activity case; for a Fragment the hosting
					// activity is finished.
					if (callBack instanceof Fragment)
					{
						MULog.d(MULog.makeLogTag(getClass()), "In---Fragment---SessionTimeout, relogin");
						Fragment fragment = (Fragment) callBack;
						Intent intent = new Intent();
						intent.setClass(fragment.getActivity(), IFNetworkManager.loginClass);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						fragment.startActivity(intent);
						fragment.getActivity().finish();
					}
				}
			}
		}
		catch (JSONException e)
		{
			Log.w(URL, "不合法的JSON数据");
			Log.w(URL, response);
			e.printStackTrace();

			callBack.onFailureReply("暂无数据", queryCode);
		}
		catch (Exception e)
		{
			Log.w(URL, response);
			e.printStackTrace();

			callBack.onFailureReply("未知错误", queryCode);
		}
	}

	@Override
	public void onFailure(Throwable throwable, String content)
	{
		throwable.printStackTrace();
		// Transport failures pass the throwable's message, which may be null, with the same
		// queryCode.
		callBack.onFailureReply(throwable.getMessage(), queryCode);
	}
}
