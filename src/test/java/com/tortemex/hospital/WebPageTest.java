/*
 * Robolectric tests of the web page screen and the news detail screen. Each test opens an activity
 * with a "pageName" extra, drives its WebViewClient or the MYJavascriptInterface registered as
 * "WebViewFunc", and checks loaded URLs, started intents, preferences, cookies and update dialogs.
 * open builds the page screen, bridge fetches its bridge object from the WebView shadow, and
 * detailUrl builds a detail screen and returns the URL it loaded. Tests that reach the server
 * start it first, and results that arrive later are awaited with waitUntil before the test asserts
 * on them.
 */
package com.tortemex.hospital;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tortemex.hospital.common.LoginActivity;
import com.tortemex.hospital.constant.ConstantHospital;
import com.tortemex.hospital.constant.ConstantUrl;
import com.tortemex.hospital.ui.activity.HomeActivity;
import com.tortemex.hospital.ui.activity.HomeWebViewActivity;
import com.tortemex.hospital.ui.activity.HomeWebViewActivityDetail;
import com.tortemex.hospital.utils.MYJavascriptInterface;
import com.tortemex.sdk.action.ActionCommon;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The web page screen with its bridge, and the news detail screen (jobs 11, 12 and 2 from a page). */
public class WebPageTest extends AppTest {

	/**
	 * Application context used to set the device id and signatures and to read and write the
	 * preferences the bridge uses.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void pageLoadsAtBaseKeepsItsLinksInsideOpensOthersInTheBrowserAndWaitsUntilLoaded() throws Exception {
		HomeWebViewActivity page = open(ConstantUrl.YUYUE);
		WebView web = page.findViewById(R.id.wv);
		assertEquals(ConstantUrl.BASE + ConstantUrl.YUYUE, shadowOf(web).getLastLoadedUrl());
		// The latest dialog is the waiting dialog raised while the page loads; onPageFinished
		// below must hide it.
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A URL under BASE is loaded in the same WebView and reported as handled.
		assertTrue(client.shouldOverrideUrlLoading(web, ConstantUrl.BASE + ConstantUrl.GUAHAO));
		assertEquals(ConstantUrl.BASE + ConstantUrl.GUAHAO, shadowOf(web).getLastLoadedUrl());
		// An outside URL is passed to another activity in an intent carrying that URL, and the
		// WebView stays on the last BASE page.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://other.example/x.html"));
		assertEquals("http://other.example/x.html", nextStarted().getDataString());
		assertEquals(ConstantUrl.BASE + ConstantUrl.GUAHAO, shadowOf(web).getLastLoadedUrl());
		// A tel: link becomes ACTION_DIAL with the same number, so the dialer opens without
		// placing the call.
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:01012345678"));
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:01012345678", dial.getDataString());
		client.onPageFinished(web, ConstantUrl.BASE + ConstantUrl.GUAHAO);
		assertFalse(waiting.isShowing());
		// synCookies writes the cookie string for the given URL into the shared CookieManager.
		page.synCookies(page, ConstantUrl.BASE, "token=abc");
		assertEquals("token=abc", CookieManager.getInstance().getCookie(ConstantUrl.BASE));
	}

	@Test
	public void bridgeGivesPlatformInfoStoresTheUserAndRegistersThePushClient() throws Exception {
		startServer();
		ActionCommon.writePreference(app, "clientid", "client-9");
		// The fake device id is what getPlatformInfo reports as DevID.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860001");
		HomeWebViewActivity page = open(ConstantUrl.MYDATA);
		MYJavascriptInterface bridge = bridge(page);
		String info = bridge.getPlatformInfo();
		assertTrue(info, info.contains("'OS':'android'") && info.contains("'DevID':'860001'"));
		// Registering the push client happens after this call returns, so the server is polled
		// until user 1001 holds client-9.
		bridge.jsCallWebView2("1001");
		waitUntil(() -> "client-9".equals(server.clientIdOf("1001")));
		// The no-argument call reports stored values, "-1" where nothing was stored, in a
		// single-quoted JSON-like string.
		assertEquals("{'userName':'-1','password':'-1','cid':'1001'}", bridge.jsCallWebView());
		assertEquals(HomeActivity.class.getName(), className(nextStarted()));
		// The one-argument form stores the nickname, opens home and finishes the page.
		bridge.jsCallWebView("小张");
		assertEquals(HomeActivity.class.getName(), className(nextStarted()));
		assertEquals("小张", ActionCommon.readPreference(app, "nickname", "-1"));
		assertTrue(page.isFinishing());
	}

	@Test
	public void bridgeReturnsToLoginGoesHomeAndClosesWithoutHistory() throws Exception {
		HomeWebViewActivity page = open(ConstantUrl.GUAHAO);
		bridge(page).returnHome();
		assertEquals(LoginActivity.class.getName(), className(nextStarted()));
		assertTrue(page.isFinishing());
		page = open(ConstantUrl.GUAHAO);
		bridge(page).gotoHome();
		assertEquals(HomeActivity.class.getName(), className(nextStarted()));
		assertTrue(page.isFinishing());
		HomeWebViewActivity last = open(ConstantUrl.GUAHAO);
		// The finish after goBakPage is polled rather than checked at once.
		bridge(last).goBakPage();
		waitUntil(last::isFinishing);
	}

	@Test
	public void pageUpdateToastsWhenCurrentElseDownloadsAndInstallsThisAppsApk() throws Exception {
		byte[] apk = "an apk of this app".getBytes("UTF-8");
		Files.write(new File(folder.getRoot(), "hospital.apk").toPath(), apk);
		String saved = ConstantHospital.FILE_PATH + "QY.apk";
		new File(saved).delete();
		startServer();
		// The installed app and the archive share one signer, so the downloaded file passes the
		// signature check and reaches the installer.
		Signature signer = new Signature("same-signer".getBytes());
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { signer };
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] { signer };
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(saved, archive);
		MYJavascriptInterface bridge = bridge(open(ConstantUrl.MYDATA));
		String download = "http://localhost:8080/apk/hospital.apk";
		// updateVersion takes a single-quoted JSON string. A versionName equal to the installed
		// 1.0 only toasts, without a dialog.
		bridge.updateVersion("{'versionName':'1.0','download_url':'" + download + "','description':'','isforce':'0'}");
		assertEquals("已经是最新版了", ShadowToast.getTextOfLatestToast());
		bridge.updateVersion("{'versionName':'2.0','download_url':'" + download + "','description':'','isforce':'0'}");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本升级", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent installer = nextStarted();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The saved QY.apk must hold exactly the bytes written as hospital.apk.
		assertArrayEquals(apk, Files.readAllBytes(new File(saved).toPath()));
	}

	@Test
	public void pageUpdateNotNowClosesThePageOnlyWhenForced() throws Exception {
		HomeWebViewActivity page = open(ConstantUrl.MYDATA);
		// With isforce "0", declining leaves the page open; the same reply with "1" must finish
		// it.
		bridge(page).updateVersion("{'versionName':'2.0','download_url':'','description':'','isforce':'0'}");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(page.isFinishing());
		bridge(page).updateVersion("{'versionName':'2.0','download_url':'','description':'','isforce':'1'}");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(page::isFinishing);
	}

	@Test
	public void detailLoadsTheNewsItemAtBaseAndClosesWithoutLoadingOffBasesHost() {
		// QSID is appended with "?", or with "&" when pageName already carries a query.
		assertEquals(ConstantUrl.BASE + ConstantUrl.DETAIL + "?QSID=2", detailUrl(ConstantUrl.DETAIL));
		assertEquals(ConstantUrl.BASE + ConstantUrl.DETAIL + "?from=push&QSID=2", detailUrl(ConstantUrl.DETAIL + "?from=push"));
		// A pageName that, appended to BASE, would point off BASE's host makes the detail screen
		// finish without loading anything.
		Intent intent = new Intent(app, HomeWebViewActivityDetail.class).putExtra("pageName", ".other.example/x.html").putExtra("QSID", "2");
		HomeWebViewActivityDetail detail = Robolectric.buildActivity(HomeWebViewActivityDetail.class, intent).setup().get();
		assertTrue(detail.isFinishing());
		assertNull(shadowOf((WebView) detail.findViewById(R.id.wv)).getLastLoadedUrl());
	}

	private String detailUrl(String pageName) {
		Intent intent = new Intent(app, HomeWebViewActivityDetail.class).putExtra("pageName", pageName).putExtra("QSID", "2");
		HomeWebViewActivityDetail detail = Robolectric.buildActivity(HomeWebViewActivityDetail.class, intent).setup().get();
		// Each normal detail screen must stay open and have its bridge registered before its
		// loaded URL counts.
		assertFalse(detail.isFinishing());
		WebView web = detail.findViewById(R.id.wv);
		assertTrue(shadowOf(web).getJavascriptInterface("WebViewFunc") instanceof MYJavascriptInterface);
		return shadowOf(web).getLastLoadedUrl();
	}

	private HomeWebViewActivity open(String pageName) {
		Intent intent = new Intent(app, HomeWebViewActivity.class).putExtra("pageName", pageName);
		return Robolectric.buildActivity(HomeWebViewActivity.class, intent).setup().get();
	}

	private static MYJavascriptInterface bridge(HomeWebViewActivity page) {
		// The bridge is the object the page registered under "WebViewFunc".
		return (MYJavascriptInterface) shadowOf((WebView) page.findViewById(R.id.wv)).getJavascriptInterface("WebViewFunc");
	}
}
