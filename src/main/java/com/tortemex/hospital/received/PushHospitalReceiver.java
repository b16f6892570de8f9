/*
 * Handles push broadcasts by the integer "action" extra. A payload broadcast is parsed as JSON,
 * its CID is saved, and PushDemoService is started with a notification id. A client-id broadcast
 * is saved to preferences.
 */
package com.tortemex.hospital.received;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tortemex.hospital.utils.NotificationAndBadgeUtil;
import com.tortemex.sdk.action.ActionCommon;
import com.tortemex.sdk.util.MULog;

import org.json.JSONException;
import org.json.JSONObject;

public class PushHospitalReceiver extends BroadcastReceiver {

	/**
	 * Each received payload is appended here with a trailing newline. This class never clears it.
	 */
	public static StringBuilder payloadData = new StringBuilder();
	
	/**
	 * Id handed to the next started service. It advances only after startService succeeds, and
	 * clearNotifyID sets it back to 1.
	 */
	private static int notifyId = 1;
	
	// 重置通知ID并清除角标
	public static void clearNotifyID(Context context) {
		notifyId = 1;
		try{
			NotificationAndBadgeUtil.clearBadge(context);
		}catch (Exception e) {
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));

		switch (bundle.getInt("action")) {
		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");

			if (payload != null) {
				// Decoded with the platform default charset.
				String data = new String(payload);
				
				MULog.e("个推透传数据","Got Payload:" +data);
				payloadData.append(data);
				payloadData.append("\n");
				Intent serviceIntent = new Intent(context, PushDemoService.class);
				// CID, content and send_time must all be present. A missing key throws
				// JSONException before startService, so no service starts and notifyId stays the
				// same. A CID read before the failure has already been written to the "cid"
				// preference, which HomeActivity reads as the login state.
				try {
					JSONObject dataJson = new JSONObject(data);
					String cid = dataJson.getString("CID");
					ActionCommon.writePreference(context, "cid", cid);
					String contentMsg =dataJson.getString("content");
					serviceIntent.putExtra("contentMsg", contentMsg);
					serviceIntent.putExtra("notifyid", notifyId);
					String send_time = dataJson.getString("send_time");
					context.startService(serviceIntent);
					notifyId++;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			break;

		case 10002:
			// 获取ClientID(CID)
			String cid = bundle.getString("clientid");
			
			MULog.d("个推clientid","Got ClientID:" +cid);
			// Stored under "clientid", a different key from the "cid" written by payload
			// broadcasts.
			ActionCommon.writePreference(context, "clientid", cid);
			break;

		case 10006:
			bundle.getString("appid");
			bundle.getString("taskid");
			bundle.getString("actionid");
			bundle.getString("result");
			bundle.getLong("timestamp");
			break;

		default:
			break;
		}
	}
}
