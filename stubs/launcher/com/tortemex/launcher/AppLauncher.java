/*
 * The start: stands in for the Android device that runs the app, with Robolectric as the host.
 * It starts the server stand-in, lets Robolectric create the application, launches the
 * manifest's launcher activity and runs the main looper in real time. Robolectric only records
 * what the app starts, so the launcher creates each started activity or service with its intent,
 * and destroys activities that finish. Each screen that comes to the front, or whose texts
 * change, is printed (the activity and its texts) and saved as a PNG under target/screens.
 * It stops after SECONDS. It asserts nothing and is not part of the test run.
 * It also stands in for the push service, which can't be had: at start it hands the app's
 * receivers a client id made up for this run (action 10002), and the payload given with
 * -Dpush='{"CID":...,"content":...,"send_time":...}' is delivered (action 10001) once the home
 * screen shows. Each notification that the app posts is printed with its title, text and number.
 */
package com.tortemex.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortemex.server.HospitalServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	private static final long SECONDS = 12;
	private static final File SCREENS = new File("target/screens");
	private static final String HOME = "com.tortemex.hospital.ui.activity.HomeActivity";

	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

	public static void main(String[] args) {
		Result result = new JUnitCore().run(AppLauncher.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		HospitalServer server = HospitalServer.start(HospitalServer.DEFAULT_DATA);
		SCREENS.mkdirs();
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication host = shadowOf(app);
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		List<Notification> notified = new ArrayList<>();
		String push = System.getProperty("push", "");
		String clientId = UUID.randomUUID().toString().replace("-", "");
		push(app, new Intent().putExtra("action", 10002).putExtra("clientid", clientId), "client id " + clientId);
		startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		String shown = "";
		int screens = 0;
		long last = System.nanoTime();
		long end = last + SECONDS * 1_000_000_000L;
		while (System.nanoTime() < end) {
			Thread.sleep(50);
			long now = System.nanoTime();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
			last = now;
			for (Intent intent; (intent = host.getNextStartedActivity()) != null;) {
				startActivity(intent);
			}
			for (Intent intent; (intent = host.getNextStartedService()) != null;) {
				Robolectric.buildService(classOf(intent).asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
			}
			for (Notification notification : notifications.getAllNotifications()) {
				if (!notified.contains(notification)) {
					notified.add(notification);
					System.out.println("[notification] " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
							+ notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | number " + notification.number);
				}
			}
			activities.removeIf(controller -> controller.get().isFinishing() && controller.pause().stop().destroy() != null);
			if (activities.isEmpty()) {
				System.out.println("[launcher] no activity left");
				break;
			}
			Activity front = activities.get(activities.size() - 1).get();
			if (!push.isEmpty() && front.getClass().getName().equals(HOME)) {
				push(app, new Intent().putExtra("action", 10001).putExtra("payload", push.getBytes(StandardCharsets.UTF_8)), "payload " + push);
				push = "";
			}
			View decor = front.getWindow().getDecorView();
			String screen = front.getClass().getSimpleName() + ": " + String.join(" | ", texts(decor, new ArrayList<>()));
			if (!screen.equals(shown)) {
				shown = screen;
				System.out.println("[screen] " + screen);
				save(decor, new File(SCREENS, String.format("%02d-%s.png", ++screens, front.getClass().getSimpleName())));
			}
		}
		server.stop();
	}

	/** Sends a push service broadcast to each receiver that the app declares. */
	private static void push(Application app, Intent broadcast, String shown) throws Exception {
		System.out.println("[push] " + shown);
		for (ActivityInfo receiver : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers) {
			app.sendBroadcast(new Intent(broadcast).setClassName(app, receiver.name));
		}
	}

	private void startActivity(Intent intent) throws ClassNotFoundException {
		if (intent.getComponent() == null) {
			System.out.println("[launcher] outside the app: " + intent);
			return;
		}
		activities.add(Robolectric.buildActivity(classOf(intent).asSubclass(Activity.class), intent).setup());
	}

	private static Class<?> classOf(Intent intent) throws ClassNotFoundException {
		return Class.forName(intent.getComponent().getClassName());
	}

	/** The texts of the views that show, in layout order. */
	private static List<String> texts(View view, List<String> texts) {
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
		return texts;
	}

	private static void save(View decor, File file) throws Exception {
		if (decor.getWidth() == 0 || decor.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
