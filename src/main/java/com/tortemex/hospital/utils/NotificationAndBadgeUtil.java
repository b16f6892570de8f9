/*
 * Posts and clears notifications through the system NotificationManager, fetched anew on each
 * call.
 */
package com.tortemex.hospital.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.tortemex.hospital.R;

/**
 * 通知与角标
 */
public class NotificationAndBadgeUtil {

	/**
	 * 发出一条通知，number既是通知ID也是角标数，点开后通知消失
	 */
	@SuppressWarnings("deprecation")
	public static void setBadge(Context context, PendingIntent intent, String title, String text, int number) {
		// The single-argument builder is deprecated, hence the warning suppression.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher).setTicker(title).setContentTitle(title).setContentText(text)
				.setContentIntent(intent).setAutoCancel(true).setNumber(number);
		// The id equals number, so a later call with the same number replaces that notification,
		// while numbers 1 and 2 give two separate ones, as PushTest expects.
		getManager(context).notify(number, builder.build());
	}

	/**
	 * 清除本应用的全部通知
	 */
	public static void clearBadge(Context context) {
		// Removes all of this app's notifications, including those not posted here.
		getManager(context).cancelAll();
	}

	private static NotificationManager getManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
