package com.tortemex.hospital;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.tortemex.server.HospitalServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app as Android runs it, with the server stand-in answering on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected HospitalServer server;

	/** xUtils keeps GET answers for the process; every test starts the app as a new process. */
	@Before
	public void forgetCachedAnswers() throws Exception {
		Field cache = HttpUtils.class.getDeclaredField("CACHE");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** Starts the server with the shipped data, each text given replaced by the one after it. */
	protected void startServer(String... replacements) throws Exception {
		String data = new String(Files.readAllBytes(HospitalServer.DEFAULT_DATA.toPath()), "UTF-8");
		for (int i = 0; i < replacements.length; i += 2) {
			data = data.replace(replacements[i], replacements[i + 1]);
		}
		File file = new File(folder.getRoot(), "hospital.json");
		Files.write(file.toPath(), data.getBytes("UTF-8"));
		server = HospitalServer.start(file);
	}

	/** Runs the main looper, its clock five times faster than real time, until the condition holds. */
	protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Waits for the app to start an activity and returns its intent. */
	protected static Intent nextStarted() throws InterruptedException {
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	protected static String className(Intent intent) {
		return intent.getComponent().getClassName();
	}

	protected static String text(TextView view) {
		return view.getText().toString();
	}
}
