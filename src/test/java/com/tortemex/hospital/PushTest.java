/*
 * Robolectric tests that deliver push broadcasts straight to PushHospitalReceiver and, for
 * payloads, run the PushDemoService it starts, then inspect the stored preferences and the posted
 * notifications. Notification numbers come from a counter kept by the receiver; the tests check
 * that it counts up, restarts at 1 after the login screen clears the notifications, and is left
 * untouched by a payload without send_time.
 */
package com.tortemex.hospital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.tortemex.hospital.common.LoginActivity;
import com.tortemex.hospital.constant.ConstantUrl;
import com.tortemex.hospital.received.PushDemoService;
import com.tortemex.hospital.received.PushHospitalReceiver;
import com.tortemex.hospital.ui.activity.HomeActivity;
import com.tortemex.hospital.ui.activity.HomeWebViewActivity;
import com.tortemex.sdk.action.ActionCommon;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push broadcasts, as the push service sends them, and their notifications (job 13). */
public class PushTest extends AppTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the system notification manager, which lists the app's posted notifications by id.
	 */
	private final ShadowNotificationManager notifications =
			shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	/** The counter lives for the process; like a fresh process, each test starts from 1. */
	@Before
	public void aScreenHasOpened() {
		PushHospitalReceiver.clearNotifyID(app);
	}

	@Test
	public void payloadsStoreTheCidAndPostNumberedNotificationsThatOpenTheOrdersPage() {
		// The first payload gets number 1 and stores its CID; the notification is posted under id
		// 1 with badge number 1.
		assertEquals(1, receivePayload("{\"CID\":\"1001\",\"content\":\"您的订单已接单\",\"send_time\":\"2026-12-16 10:00\"}"));
		assertEquals("1001", ActionCommon.readPreference(app, "cid", "-1"));
		Notification first = notifications.getNotification(1);
		assertEquals(1, first.number);
		// Opening the notification starts two activities, home first and the receive-orders page
		// on top of it.
		Intent[] opens = shadowOf(first.contentIntent).getSavedIntents();
		assertEquals(2, opens.length);
		assertEquals(HomeActivity.class.getName(), className(opens[0]));
		assertEquals(HomeWebViewActivity.class.getName(), className(opens[1]));
		assertEquals(ConstantUrl.SLIDEMENU_2, opens[1].getStringExtra("pageName"));
		// The second payload gets 2, and since the ids differ both notifications stay.
		assertEquals(2, receivePayload("{\"CID\":\"1001\",\"content\":\"again\",\"send_time\":\"2026-12-16 10:01\"}"));
		assertEquals(2, notifications.size());

		// Opening the login screen clears every notification, and the counter restarts at 1.
		Robolectric.buildActivity(LoginActivity.class).setup();
		assertEquals(0, notifications.size());
		assertEquals(1, receivePayload("{\"CID\":\"1001\",\"content\":\"new\",\"send_time\":\"2026-12-16 10:02\"}"));
	}

	@Test
	public void aPayloadWithoutSendTimeKeepsTheCidButNotifiesNothing() {
		// Without send_time the CID is still stored, but no service is started and nothing is
		// notified.
		broadcast(new Intent().putExtra("action", 10001).putExtra("payload", "{\"CID\":\"1002\",\"content\":\"x\"}".getBytes()));
		assertEquals("1002", ActionCommon.readPreference(app, "cid", "-1"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// Still numbered 1, so the skipped payload did not advance the counter.
		assertEquals(1, receivePayload("{\"CID\":\"1002\",\"content\":\"y\",\"send_time\":\"t\"}"));
	}

	@Test
	public void clientIdBroadcastStoresTheClientId() {
		// Action 10002 carries the push client id, stored under "clientid".
		broadcast(new Intent().putExtra("action", 10002).putExtra("clientid", "client-42"));
		assertEquals("client-42", ActionCommon.readPreference(app, "clientid", "-1"));
	}

	/** Sends a payload broadcast, runs the service it starts, and returns the number it used. */
	private int receivePayload(String json) {
		broadcast(new Intent().putExtra("action", 10001).putExtra("payload", json.getBytes()));
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(PushDemoService.class.getName(), className(start));
		// Creating the service and sending one start command is what posts the notification.
		Robolectric.buildService(PushDemoService.class, start).create().startCommand(0, 1);
		// The number travels in the start intent's "notifyid" extra; -1 would mean it is missing.
		int number = start.getIntExtra("notifyid", -1);
		assertEquals("您有一条来自Q医的消息", notifications.getNotification(number).extras.getString(Notification.EXTRA_TITLE));
		return number;
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent.setClass(app, PushHospitalReceiver.class));
		// Idling the main looper lets the receiver handle the broadcast before the test reads the
		// results.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
