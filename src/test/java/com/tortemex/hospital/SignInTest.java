/*
 * Robolectric tests that drive the guide, login-choice, login and registration screens and check
 * which activity each one starts next, whether it finishes itself, and what the JavaScript bridges
 * store. Each test builds a fresh activity with setup(), then either clicks a view or calls a
 * bridge object taken from the WebView's shadow by its registered name. It then inspects the next
 * started intent and the saved preferences through helpers inherited from AppTest.
 */
package com.tortemex.hospital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tortemex.hospital.common.GuideActivity;
import com.tortemex.hospital.common.Login0Activity;
import com.tortemex.hospital.common.LoginActivity;
import com.tortemex.hospital.common.RegActivity;
import com.tortemex.hospital.constant.ConstantUrl;
import com.tortemex.hospital.ui.activity.HomeActivity;
import com.tortemex.hospital.utils.MYJavascriptInterface;
import com.tortemex.hospital.webutils.MJavascriptInterface;
import com.tortemex.sdk.action.ActionCommon;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Guide, login choice, login, registration and the second bridge (jobs 3, 4, 5, 6 and 14). */
public class SignInTest extends AppTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void guideShowsItsPageWithTheSelectedDotAndItsButtonOpensHome() throws Exception {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		ViewGroup dots = guide.findViewById(R.id.index_container);
		// A single dot goes with the single pager page checked below, and that dot is the selected
		// one, drawn in grey_light.
		assertEquals(1, dots.getChildCount());
		assertEquals(app.getColor(R.color.grey_light), ((ColorDrawable) dots.getChildAt(0).getBackground()).getColor());
		ViewGroup root = (ViewGroup) dots.getParent();
		assertEquals(1, ((ViewGroup) guide.findViewById(R.id.vp_guide)).getChildCount());
		// The button is found by position, as the third child of the dots' parent, so reordering
		// the guide layout breaks this lookup.
		root.getChildAt(2).performClick();
		assertEquals(HomeActivity.class.getName(), className(nextStarted()));
		assertTrue(guide.isFinishing());
	}

	@Test
	public void guidePagesButtonOpensLoginAndFinishesTheGuide() throws Exception {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		// The login button sits inside the pager's first page, so it is looked up on that page and
		// not on the activity.
		ViewGroup page = (ViewGroup) ((ViewGroup) guide.findViewById(R.id.vp_guide)).getChildAt(0);
		page.findViewById(R.id.act_login_btn_login).performClick();
		assertEquals(LoginActivity.class.getName(), className(nextStarted()));
		assertTrue(guide.isFinishing());
	}

	@Test
	public void loginChoiceOpensRegisterThenLogin() throws Exception {
		Login0Activity choice = Robolectric.buildActivity(Login0Activity.class).setup().get();
		choice.findViewById(R.id.act_login_btn_reg).performClick();
		assertEquals(RegActivity.class.getName(), className(nextStarted()));
		// Registration keeps the choice screen in the back stack, while login below finishes it.
		assertFalse(choice.isFinishing());
		choice.findViewById(R.id.act_login_btn_login).performClick();
		assertEquals(LoginActivity.class.getName(), className(nextStarted()));
		assertTrue(choice.isFinishing());
	}

	@Test
	public void backOnceToastsAndTwiceWithinTwoSecondsExits() {
		Login0Activity choice = Robolectric.buildActivity(Login0Activity.class).setup().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press is consumed (onKeyDown returns true) and only shows the hint toast.
		assertTrue(choice.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// A second press within two seconds calls System.exit, which would end the test JVM. This
		// manager allows every permission but turns exit into a SecurityException carrying the
		// status, so exit(0) arrives as "exit 0".
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			choice.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			throw new AssertionError("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Clearing the manager in finally keeps it from leaking into later tests even when an
			// assertion fails.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void loginPageStoresTheUserAndOpensHome() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		WebView web = login.findViewById(R.id.webview);
		// Only the prefix up to "?t=" is checked, so the value of t may vary.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(ConstantUrl.BASE + ConstantUrl.LOGIN + "?t="));
		((MYJavascriptInterface) shadowOf(web).getJavascriptInterface("WebViewFunc")).jsCallWebView("zhangsan", "123456", "1001");
		assertEquals(HomeActivity.class.getName(), className(nextStarted()));
		// The three-argument bridge call stores name, password and id under usename, password and
		// cid. "-1" is the default returned for a missing key, so a match proves the write.
		assertEquals("zhangsan", ActionCommon.readPreference(app, "usename", "-1"));
		assertEquals("123456", ActionCommon.readPreference(app, "password", "-1"));
		assertEquals("1001", ActionCommon.readPreference(app, "cid", "-1"));
		assertTrue(login.isFinishing());
	}

	@Test
	public void loginWithNicknameRegistersThePushClientThenOpensHome() throws Exception {
		// The push client id must be saved before the screen starts, because the four-argument
		// call is expected to register it with the server under user id 1001.
		startServer();
		ActionCommon.writePreference(app, "clientid", "client-7");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		WebView web = login.findViewById(R.id.webview);
		((MYJavascriptInterface) shadowOf(web).getJavascriptInterface("WebViewFunc")).jsCallWebView("zhangsan", "123456", "1001", "张三");
		Intent home = nextStarted();
		assertEquals(HomeActivity.class.getName(), className(home));
		// CLEAR_TOP is tested as one bit, since other flags may be set too.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals("client-7", server.clientIdOf("1001"));
		assertEquals("张三", ActionCommon.readPreference(app, "nickname", "-1"));
	}

	@Test
	public void registerPageSignsInThroughWebViewFuncAndRegFuncStoresTheUserUnprintedAndReturnsToLogin() throws Exception {
		RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
		WebView web = reg.findViewById(R.id.webview);
		assertEquals(ConstantUrl.BASE + ConstantUrl.REG, shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getJavascriptInterface("WebViewFunc") instanceof MYJavascriptInterface);
		MJavascriptInterface regFunc = (MJavascriptInterface) shadowOf(web).getJavascriptInterface("RegFunc");
		// With nobody registered yet, the no-argument call returns "-1".
		assertEquals("-1", regFunc.jsCallWebView());
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured with autoflush, and the main looper is idled inside the capture so
		// that work posted by the bridge prints there too.
		System.setOut(new PrintStream(printed, true));
		try {
			regFunc.jsCallWebView("wang", "pw", "1003");
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			System.setOut(console);
		}
		// Neither the user name nor the id may be printed; the captured text serves as the failure
		// message.
		assertFalse(printed.toString(), printed.toString().contains("wang") || printed.toString().contains("1003"));
		assertEquals("1003", regFunc.jsCallWebView());
		assertEquals("wang", ActionCommon.readPreference(app, "usename", "-1"));
		assertEquals("pw", ActionCommon.readPreference(app, "password", "-1"));
		regFunc.returnHome();
		assertEquals(LoginActivity.class.getName(), className(nextStarted()));
	}
}
