/*
 * Robolectric tests that drive HomeActivity against the local server started through AppTest, or
 * with no server at all. They check the rotating news and its taps, the error shown for an empty
 * or missing answer, the three tabs and their cover flows, and the logged-out and logged-in side
 * menu, including logout. Login state comes from the cid preference written before the activity is
 * built, and each screen change is read back as the next started intent.
 */
package com.tortemex.hospital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;

import com.tortemex.hospital.common.LoginActivity;
import com.tortemex.hospital.constant.ConstantUrl;
import com.tortemex.hospital.ui.activity.HomeActivity;
import com.tortemex.hospital.ui.activity.HomeWebViewActivityDetail;
import com.tortemex.hospital.ui.fragment.CommonDiseaseFragment;
import com.tortemex.hospital.ui.fragment.RegistrationFragment;
import com.tortemex.hospital.ui.fragment.SpecialDiseaseFragment;
import com.tortemex.sdk.action.ActionCommon;
import com.tortemex.server.HospitalServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Home: news, tabs, logged-out and logged-in states, side menu (jobs 7, 8, 9 and 10). */
public class HomeTest extends AppTest {

	/**
	 * Application context used to read and write the same preferences the app uses.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void newsChangesEveryFiveSecondsAndOpensItsDetailAndTheBarcodeOpensItsPage() throws Exception {
		// Shipped data unchanged, so the news list holds the two titles awaited below.
		startServer();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		TextView title = home.findViewById(R.id.tv_title);
		// waitUntil advances the looper 100 ms per step until the first title arrives from the
		// server.
		waitUntil(() -> "门诊时间调整".equals(text(title)));
		assertEquals("自下周一起，门诊上午8:00开诊。", text((TextView) home.findViewById(R.id.tv_content)));
		// Taken once the first title is seen, which can be up to one 100 ms step after it
		// appeared; hence the check below allows 4900 ms instead of 5000.
		long first = SystemClock.uptimeMillis();
		waitUntil(() -> "专家义诊".equals(text(title)));
		assertTrue(SystemClock.uptimeMillis() - first >= 4900);
		// Tapping the news text opens the detail of the item on show at that moment, so the QSID
		// belongs to the second title, not the first.
		home.findViewById(R.id.ll_text).performClick();
		Intent detail = nextStarted();
		assertEquals(HomeWebViewActivityDetail.class.getName(), className(detail));
		assertEquals(ConstantUrl.DETAIL, detail.getStringExtra("pageName"));
		assertEquals("2", detail.getStringExtra("QSID"));
		home.findViewById(R.id.imgshowbarcode).performClick();
		// Only the prefix is checked, because the page name carries a query value after "?t=".
		assertTrue(nextStarted().getStringExtra("pageName").startsWith(ConstantUrl.GHBHBarCode + "?t="));
		assertTrue(home.isFinishing());
	}

	@Test
	public void aMessageOtherThanSuccessShowsFailedAndToastsIt() throws Exception {
		// The replacement renames the shipped news array and puts an empty one in its place, so
		// the reply holds no news, its message is toasted and the title stays hidden.
		startServer("\"news\": [", "\"news\": [], \"unused\": [");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitUntil(() -> "获取失败".equals(text((TextView) home.findViewById(R.id.tv_home_error))));
		assertTrue(ShadowToast.showedToast("暂无新闻"));
		assertEquals(View.GONE, home.findViewById(R.id.tv_title).getVisibility());
	}

	@Test
	public void noAnswerShowsNetworkError() throws Exception {
		// No server is started, so the request fails, which shows the network error text and hides
		// the content.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		TextView error = home.findViewById(R.id.tv_home_error);
		waitUntil(() -> "网络错误，请检查网络".equals(text(error)));
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.tv_content).getVisibility());
	}

	@Test
	public void eachTabShowsItsFragmentWhoseItemsOpenTheirPages() throws Exception {
		// No server is needed. Tabs are visited in the order 2, 1, 3, so switching back also has
		// to re-hide the others; for special diseases position 1 maps to PAGES[1], GAOXUEYA.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals(ConstantUrl.YUYUEGUAHAO, openItem(home, R.id.rb_menu2, RegistrationFragment.class, 2));
		assertEquals(ConstantUrl.YUYUE, openItem(home, R.id.rb_menu1, CommonDiseaseFragment.class, 0));
		assertEquals(ConstantUrl.GAOXUEYA, openItem(home, R.id.rb_menu3, SpecialDiseaseFragment.class, 1));
	}

	@Test
	public void loggedOutShowsLoginAndNoMenuButtonAndASwipeDoesNotOpenTheMenu() throws Exception {
		// With no cid stored, the home screen starts logged out.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals(View.GONE, home.findViewById(R.id.iv_slidemenu).getVisibility());
		// Sent anyway to show that a swipe does nothing while logged out: the menu's name view
		// stays hidden.
		swipeFromTheLeftEdge(home);
		assertFalse(home.findViewById(R.id.tv_name).isShown());
		home.findViewById(R.id.tv_login).performClick();
		assertEquals(LoginActivity.class.getName(), className(nextStarted()));
		assertTrue(home.isFinishing());
	}

	@Test
	public void loggedInTheMenuButtonTogglesTheMenuAndAnEdgeSwipeOpensIt() {
		// Written before the activity is built, because the screen reads the cid as it starts;
		// with no server running, only the local menu toggling is tested.
		ActionCommon.writePreference(app, "cid", "1001");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		View menu = home.findViewById(R.id.tv_name);
		assertEquals(View.GONE, home.findViewById(R.id.tv_login).getVisibility());
		assertFalse(menu.isShown());
		home.findViewById(R.id.iv_slidemenu).performClick();
		assertTrue(menu.isShown());
		home.findViewById(R.id.iv_slidemenu).performClick();
		assertFalse(menu.isShown());
		// After closing the menu with the button, an edge swipe must reopen it.
		swipeFromTheLeftEdge(home);
		assertTrue(menu.isShown());
	}

	@Test
	public void menuShowsTheNicknameFromTheServerAndItsRowsOpenTheirPages() throws Exception {
		startServer();
		ActionCommon.writePreference(app, "cid", "1001");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The nickname comes from the user info request and is also saved under "nickname".
		waitUntil(() -> "张三".equals(text((TextView) home.findViewById(R.id.tv_name))));
		assertEquals("张三", ActionCommon.readPreference(app, "nickname", "-1"));
		// The two arrays run in parallel: row i must open page i.
		int[] rows = { R.id.rl_send_orders, R.id.rl_receive_orders, R.id.rl_my_orders, R.id.rl_fund };
		String[] pages = { ConstantUrl.SLIDEMENU_1, ConstantUrl.SLIDEMENU_2, ConstantUrl.SLIDEMENU_3, ConstantUrl.SLIDEMENU_4 };
		for (int i = 0; i < rows.length; i++) {
			home.findViewById(rows[i]).performClick();
			assertEquals(pages[i], nextStarted().getStringExtra("pageName"));
		}
		// The menu header opens the personal-data page, and home then finishes as with the other
		// screen changes.
		home.findViewById(R.id.rv_slide_head).performClick();
		assertEquals(ConstantUrl.MYDATA, nextStarted().getStringExtra("pageName"));
		assertTrue(home.isFinishing());
	}

	@Test
	public void menuResultZeroToastsTheMessageAndKeepsTheStoredNickname() throws Exception {
		startServer();
		// The cid 999 draws a result of zero from the server, whose message must be toasted while
		// the nickname stored beforehand stays on screen.
		ActionCommon.writePreference(app, "cid", "999");
		ActionCommon.writePreference(app, "nickname", "老王");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitUntil(() -> ShadowToast.showedToast("请先登录"));
		assertEquals("老王", text((TextView) home.findViewById(R.id.tv_name)));
	}

	@Test
	public void logoutClearsCookiesSignsOutOnTheServerAndReopensHomeLoggedOut() throws Exception {
		startServer();
		// Signs in with a form POST outside the app (setDoOutput makes it a POST), so the server
		// holds a session for 1001 that logout must end.
		HttpURLConnection login = (HttpURLConnection) new URL(ConstantUrl.BASE + ConstantUrl.LOGIN).openConnection();
		login.setDoOutput(true);
		try (OutputStream out = login.getOutputStream()) {
			out.write("account=zhangsan&password=123456".getBytes("UTF-8"));
		}
		assertEquals(200, login.getResponseCode());
		assertTrue(server.isSignedIn("1001"));
		ActionCommon.writePreference(app, "cid", "1001");
		// A session cookie for BASE in the WebView cookie store, which logout must empty.
		CookieManager.getInstance().setCookie(ConstantUrl.BASE, "session=1001");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Tapping quit must clear cookies and reset the cid to "-1" at once, then restart home
		// logged out.
		home.findViewById(R.id.tv_quite).performClick();
		assertFalse(CookieManager.getInstance().hasCookies());
		assertEquals("-1", ActionCommon.readPreference(app, "cid", "-1"));
		assertEquals(HomeActivity.class.getName(), className(nextStarted()));
		assertTrue(home.isFinishing());
		// The sign-out request runs asynchronously, so it is awaited rather than asserted right
		// away.
		waitUntil(() -> !server.isSignedIn("1001"));
	}

	@Test
	public void menuRepliesThatComeAfterHomeHasClosedStillToast() throws Exception {
		ActionCommon.writePreference(app, "cid", "1001");
		// Bound to the server's port but never accepting: connections queue and get no reply until
		// the socket closes at the end of this block.
		try (ServerSocket silent = new ServerSocket(HospitalServer.PORT)) {
			ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
			home.get().findViewById(R.id.tv_quite).performClick();
			// The activity is destroyed while its user info and logout requests are still pending.
			home.pause().stop().destroy();
		}
		// Both requests fail only after the activity is gone, and each must still toast.
		waitUntil(() -> ShadowToast.shownToastCount() == 2);
		assertTrue(ShadowToast.showedToast("请求服务器失败"));
	}

	/** Shows the tab; only its fragment shows. Taps an item and returns the page it opens. */
	private static String openItem(HomeActivity home, int tab, Class<? extends Fragment> type, int position)
			throws InterruptedException {
		// The click switches the tab, and idling the main looper runs the fragment transaction
		// before the views are checked.
		home.findViewById(tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		FancyCoverFlow flow = null;
		for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
			View view = fragment.getView();
			if (view != null && view.findViewById(R.id.fancyCoverFlow) != null) {
				// Each fragment with a cover flow must be shown exactly when it is of the asked
				// type, which relies on the fragments hiding their views in setMenuVisibility.
				assertEquals(type.isInstance(fragment), view.isShown());
				flow = type.isInstance(fragment) ? (FancyCoverFlow) view.findViewById(R.id.fancyCoverFlow) : flow;
			}
		}
		// A null view is passed, and the position doubles as the id, as in
		// SpecialDiseaseFragment's adapter.
		flow.performItemClick(null, position, position);
		return nextStarted().getStringExtra("pageName");
	}

	/** Swipes right from the left edge, across the news (the cover flow's scroll never ends here). */
	private static void swipeFromTheLeftEdge(Activity activity) {
		// Events go to the decor view so the whole window's touch handling sees them.
		View screen = activity.getWindow().getDecorView();
		int[] news = new int[2];
		activity.findViewById(R.id.ll_text).getLocationInWindow(news);
		long now = SystemClock.uptimeMillis();
		// Down 5 px from the left edge at the news row's height, then 145 px to the right over 100
		// ms of event time.
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, news[1] + 5, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 150, news[1] + 5, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 150, news[1] + 5, 0));
	}
}
