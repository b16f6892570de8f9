/*
 * Robolectric tests of the splash screen's version check. The screen shows the installed version,
 * asks the test server for the latest one, then either opens home or raises an update dialog whose
 * buttons download and install, reject the file, or close. newerApk prepares the served APK and
 * the package signatures that the install step compares. updateDialog waits for the dialog raised
 * by the check. downloadNotification reads the download notification so the tests can see its
 * progress text.
 */
package com.tortemex.hospital;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.SystemClock;
import android.widget.TextView;

import com.tortemex.hospital.common.LogoActivity;
import com.tortemex.hospital.common.MUSoftApplication;
import com.tortemex.hospital.constant.ConstantHospital;
import com.tortemex.hospital.ui.activity.HomeActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Splash, self-update and the app's version (jobs 1, 2 and 15). */
public class SplashTest extends AppTest {

	/**
	 * The path where the splash saves a downloaded update; tests delete it first, so its presence
	 * afterwards comes only from this run.
	 */
	private static final String APK = ConstantHospital.FILE_PATH + "QYi.apk";

	@Test
	public void showsTheVersionThenOpensHomeThreeSecondsAfterTheSameVersion() throws Exception {
		startServer();
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		// The label shows the installed versionName.
		assertEquals("1.0", text((TextView) logo.findViewById(R.id.tvVersion)));
		long start = SystemClock.uptimeMillis();
		assertEquals(HomeActivity.class.getName(), className(nextStarted()));
		// Even when the server reports the same version, home must not open before 3000 ms of
		// uptime have passed since the check began.
		assertTrue(SystemClock.uptimeMillis() - start >= 3000);
		assertTrue(logo.isFinishing());
	}

	@Test
	public void opensHomeWhenTheServerDoesNotAnswer() throws Exception {
		// No server is started, so the version request fails and the splash still falls through to
		// home.
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		assertEquals(HomeActivity.class.getName(), className(nextStarted()));
		assertTrue(logo.isFinishing());
	}

	@Test
	public void updateNowDownloadsTheApkAndOpensTheInstallerForThisAppsSigner() throws Exception {
		// The archive's signer matches the installed app's, so the saved file is handed to the
		// package installer.
		byte[] apk = newerApk("same-signer");
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		AlertDialog dialog = updateDialog();
		assertEquals("版本升级", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent installer = nextStarted();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The saved file must equal all 20000 served bytes.
		assertArrayEquals(apk, Files.readAllBytes(new File(APK).toPath()));
		assertEquals("下载完成", downloadNotification(logo).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void anApkOfAnotherSignerIsDeletedAndNotInstalled() throws Exception {
		newerApk("other-signer");
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Both conditions are polled. Only after the download reports completion and the
		// mismatched file is gone does the lack of a started activity show that no installer was
		// opened.
		waitUntil(() -> downloadNotification(logo) != null
				&& "下载完成".equals(downloadNotification(logo).extras.getString(Notification.EXTRA_TEXT)));
		waitUntil(() -> !new File(APK).exists());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void opensHomeWhenTheUpdateFailsToDownload() throws Exception {
		new File(APK).delete();
		// Unlike newerApk, nothing is written to the test folder, so the download has nothing to
		// fetch and the splash must recover by opening home.
		startServer("\"versionName\": \"1.0\"", "\"versionName\": \"2.0\"");
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(HomeActivity.class.getName(), className(nextStarted()));
		assertTrue(logo.isFinishing());
	}

	@Test
	public void notNowOpensHome() throws Exception {
		newerApk("same-signer");
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		updateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(HomeActivity.class.getName(), className(nextStarted()));
		assertTrue(logo.isFinishing());
	}

	@Test
	public void notNowClosesTheAppWhenTheUpdateIsForced() throws Exception {
		// The second pair marks the served update as forced, so declining it closes the splash
		// without downloading or opening home.
		startServer("\"versionName\": \"1.0\"", "\"versionName\": \"2.0\"", "\"isforce\": \"0\"", "\"isforce\": \"1\"");
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		updateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(logo::isFinishing);
		assertFalse(new File(APK).exists());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void appVersionIsTheInstalledVersionNameOrOneWithoutPackage() {
		Context app = RuntimeEnvironment.getApplication();
		// The version comes from the package manager's info for this package. A bare
		// MUSoftApplication with no package falls back to "1.0".
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "3.1";
		assertEquals("3.1", ((MUSoftApplication) app).getAppVersion());
		assertEquals("1.0", new MUSoftApplication().getAppVersion());
	}

	/**
	 * Serves version 2.0 with a 20 kB APK. Android says the saved APK is this app's, signed with
	 * the given signer; this app is signed with "same-signer".
	 */
	private byte[] newerApk(String signer) throws Exception {
		byte[] apk = new byte[20000];
		// Seeding Random with 1 yields the same bytes on every run, so a failure reproduces.
		new Random(1).nextBytes(apk);
		Files.write(new File(folder.getRoot(), "hospital.apk").toPath(), apk);
		new File(APK).delete();
		startServer("\"versionName\": \"1.0\"", "\"versionName\": \"2.0\"");
		Context app = RuntimeEnvironment.getApplication();
		// The installed app is always signed "same-signer"; the archive below gets the given
		// signer, so the two match only for that value.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("same-signer".getBytes()) };
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] { new Signature(signer.getBytes()) };
		// Archive info is keyed by APK, the path the download is saved to.
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(APK, archive);
		return apk;
	}

	private static AlertDialog updateDialog() throws InterruptedException {
		// getLatestAlertDialog stays null until the check raises its dialog, so the helper polls
		// first.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static Notification downloadNotification(LogoActivity logo) {
		// The download notification is posted under id 102; this returns null until then, which is
		// why one caller checks for null before reading extras.
		return shadowOf((NotificationManager) logo.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(102);
	}
}
