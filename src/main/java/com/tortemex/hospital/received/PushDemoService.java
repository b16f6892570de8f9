/*
 * Turns a push request into a notification. onStart reads the notifyid extra, builds a pending
 * intent that opens HomeWebViewActivity on a fixed page, hands it to
 * NotificationAndBadgeUtil.setBadge, and then stops the service. A failure is queued as a toast
 * message that the service's handler shows, and stopSelf still runs.
 */
package com.tortemex.hospital.received;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import com.tortemex.hospital.constant.ConstantUrl;
import com.tortemex.hospital.ui.activity.HomeWebViewActivity;
import com.tortemex.hospital.utils.NotificationAndBadgeUtil;
import com.tortemex.sdk.util.MULog;

import java.util.LinkedList;
import java.util.Queue;

public class PushDemoService extends Service {
	public NotificationManager mNotificationManager;
	private String TAG = "Service";
	protected Handler handler = new Handler();// 声明一个handler
	/**
	 * Messages waiting to be shown. ShowErrInfo fills the queue, and runnable_ShowErrinfo empties
	 * it on the handler's thread.
	 */
	protected Queue<String> _queueerrinfo = new LinkedList<String>();

	protected void ShowErrInfo(String strerrinfo) {
		try {
			// 加入队列
			this._queueerrinfo.offer(strerrinfo);
			// The 100 ms delay lets several messages collect first. The first run drains them all,
			// so runs posted later find the queue empty.
			this.handler.postDelayed(this.runnable_ShowErrinfo, 100);
		} catch (Exception ex) {
		}
	}

	/**
	 * 用来显示错误信息
	 */
	protected Runnable runnable_ShowErrinfo = new Runnable() {

		@Override
		public void run() {
			try {
				String errinfo = PushDemoService.this._queueerrinfo.poll();
				while (errinfo != null) {
					Toast.makeText(PushDemoService.this, errinfo, Toast.LENGTH_LONG).show();
					errinfo = PushDemoService.this._queueerrinfo.poll();
				}
			} catch (Exception e) {
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service can only be started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		MULog.d("oncreateeeeeeeeeeee", "service被创建了～");
	}

	@Override
	public ComponentName startService(Intent service) {
		return super.startService(service);
	}

	@Deprecated
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		try{
			// Falls back to 1 when the extra is absent. PushHospitalReceiver passes its running
			// counter here.
			int notifyid =intent.getIntExtra("notifyid", 1);
			Intent resultIntent=new Intent(this, HomeWebViewActivity.class);
			resultIntent.putExtra("pageName", ConstantUrl.SLIDEMENU_2);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
			// Adds the parent activities declared for HomeWebViewActivity beneath it, so Back from
			// the opened page goes through them.
			stackBuilder.addParentStack(HomeWebViewActivity.class);
			stackBuilder.addNextIntent(resultIntent);
			// Request code 0 with FLAG_UPDATE_CURRENT makes each push reuse the same pending
			// intent and replace its extras.
			PendingIntent resultPendingIntent =
			        stackBuilder.getPendingIntent(
			            0,
			            PendingIntent.FLAG_UPDATE_CURRENT
			        );
			
			NotificationAndBadgeUtil.setBadge(this,resultPendingIntent,"您有一条来自Q医的消息","您有一条来自Q医的消息",notifyid);

			Toast.makeText(this, String.valueOf(notifyid),Toast.LENGTH_LONG).show();
			stopSelf();
			
		}catch (Exception e) {
			e.printStackTrace();
			ShowErrInfo("PushDemoService:" + e.getMessage());
			stopSelf();
		}
	}

	public PendingIntent getDefaultIntent(int flags) {
        PendingIntent pendingIntent= PendingIntent.getActivity(this, 1, new Intent(), flags);
        return pendingIntent;
    }
	
}
