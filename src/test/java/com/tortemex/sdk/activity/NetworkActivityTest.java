/*
 * Tests the sdk's network calls as made by activities that extend IFNetworkActivity and
 * IFNetworkActionBarActivity, against a local HttpServer started on a free port before each test.
 * The server logs each request in requests and answers from the answers map, with an empty body
 * for unknown paths. Screen and BarScreen append every success result or failure message to
 * REPLIES, which reply polls and drains in order. The tests check the parsed result handed on, the
 * waiting dialog, toasts, the login redirect through IFNetworkManager.loginClass (which teardown
 * resets), and cancellation on destroy.
 */
package com.tortemex.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpServer;
import com.tortemex.hospital.AppTest;
import com.tortemex.sdk.action.IFNetworkResponseHandler;
import com.tortemex.sdk.callback.IFOnNetworkListener;
import com.tortemex.sdk.manager.IFNetworkManager;
import com.tortemex.sdk.model.IFListData;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The sdk's calls, made by activities that extend its base classes (jobs 16 to 19). */
public class NetworkActivityTest extends AppTest {

	/** What each path answers, and the requests seen ("GET /path?query" or "POST /path body"). */
	private final Map<String, String> answers = new HashMap<>();
	private final List<String> requests = new ArrayList<>();
	/**
	 * Server rebuilt for every test; stopped in teardown, or earlier by a test that needs a
	 * refused connection.
	 */
	private HttpServer local;
	/**
	 * Base address with the port chosen at startup; the tests append paths to it.
	 */
	private String url;

	/** What the activities were handed, in order: the result, or "failure: " and the message. */
	static final List<Object> REPLIES = new ArrayList<>();

	/**
	 * Typed reply: its fields mirror the object under "json" in each answer, where state and msg
	 * decide success or failure.
	 */
	public static class Patient {
		public String state;
		public String msg;
		public String name;
	}

	/**
	 * List reply: getListItem hands back names, which the BySeperator calls pass on instead of the
	 * whole object.
	 */
	public static class Patients implements IFListData {
		public String state;
		public String msg;
		public List<String> names;

		@Override
		public List<String> getListItem() {
			return names;
		}
	}

	/**
	 * super runs first so the base class's dialog, toast and login handling happen before the
	 * reply is recorded.
	 */
	public static class Screen extends IFNetworkActivity {
		@Override
		public void onSuccessReply(Object result, int queryCode) {
			super.onSuccessReply(result, queryCode);
			REPLIES.add(result);
		}

		@Override
		public void onFailureReply(String message, int queryCode) {
			super.onFailureReply(message, queryCode);
			REPLIES.add("failure: " + message);
		}
	}

	public static class BarScreen extends IFNetworkActionBarActivity {
		@Override
		public void onSuccessReply(Object result, int queryCode) {
			super.onSuccessReply(result, queryCode);
			REPLIES.add(result);
		}

		@Override
		public void onFailureReply(String message, int queryCode) {
			super.onFailureReply(message, queryCode);
			REPLIES.add("failure: " + message);
		}
	}

	/**
	 * Empty listener, used only to show that a login-required reply delivered to a fragment
	 * finishes the fragment's host activity.
	 */
	public static class PatientFragment extends Fragment implements IFOnNetworkListener {
		@Override
		public void onSuccessReply(Object result, int queryCode) {
		}

		@Override
		public void onFailureReply(String message, int queryCode) {
		}
	}

	@Before
	public void startLocalServer() throws Exception {
		// REPLIES is static and shared by all tests, so it is cleared before each one.
		REPLIES.clear();
		// Port 0 lets the system pick a free port, which is read back into url below.
		local = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		local.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").findInLine("(?s).*");
			String query = exchange.getRequestURI().getQuery();
			// GET logs the query and POST logs the body, so the same params appear as "id=7"
			// either way.
			requests.add(exchange.getRequestMethod() + " " + path + " " + ("GET".equals(exchange.getRequestMethod()) ? query : body));
			// The delay keeps the request in flight long enough for the destroy test to cancel it.
			if (path.equals("/slow")) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
			// An unknown path gets status 200 with an empty body.
			byte[] answer = answers.getOrDefault(path, "").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		local.start();
		url = "http://localhost:" + local.getAddress().getPort();
	}

	@After
	public void stopLocalServer() {
		local.stop(0);
		// loginClass is static, so clearing it stops one test's login redirect from affecting
		// later tests.
		IFNetworkManager.loginClass = null;
	}

	@Test
	public void typedDataComesByGetAndPostWithTheWaitingDialogShownMeanwhile() throws Exception {
		answers.put("/patient", "{\"json\":{\"state\":\"1\",\"msg\":\"\",\"name\":\"张三\"}}");
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		screen.IFGetNetworkData(url + "/patient", params(), Patient.class, 1);
		// The waiting dialog is up while the request runs and must be hidden once the reply
		// arrives.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("张三", ((Patient) reply()).name);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		BarScreen bar = Robolectric.buildActivity(BarScreen.class).setup().get();
		bar.IFPostNetworkData(url + "/patient", params(), Patient.class, 2);
		assertEquals("张三", ((Patient) reply()).name);
		// Both screens sent the same params, one in the query and one in the body.
		assertEquals(Arrays.asList("GET /patient id=7", "POST /patient id=7"), requests);
	}

	@Test
	public void aStateOtherThanOneFailsWithItsMessageShownToTheUser() throws Exception {
		// State "0" fails with msg as the message. The message is toasted and, with no loginClass
		// set, the screen stays open.
		answers.put("/patient", "{\"json\":{\"state\":\"0\",\"msg\":\"余额不足\"}}");
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		screen.IFGetNetworkData(url + "/patient", params(), Patient.class, 1);
		assertEquals("failure: 余额不足", reply());
		assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void listsAndSimpleRepliesHandOnTheirItems() throws Exception {
		answers.put("/patients", "{\"json\":{\"state\":\"1\",\"msg\":\"\",\"names\":[\"张三\",\"李四\"]}}");
		answers.put("/saved", "{\"json\":{\"state\":\"1\",\"msg\":\"保存成功\"}}");
		answers.put("/hints", "{\"json\":{\"state\":\"1\",\"msg\":\"请空腹|请带病历\"}}");
		BarScreen bar = Robolectric.buildActivity(BarScreen.class).setup().get();
		// A list type passes on getListItem's names; SimpleDataBySeperator splits msg at "|" into
		// items.
		bar.IFGetNetworkDataBySeperator(url + "/patients", params(), Patients.class, 1);
		assertEquals(Arrays.asList("张三", "李四"), reply());
		bar.IFGetNetworkSimpleData(url + "/saved", params(), 2);
		assertEquals("保存成功", reply());
		bar.IFPostNetworkSimpleData(url + "/saved", params(), 3);
		assertEquals("保存成功", reply());
		bar.IFGetNetworkSimpleDataBySeperator(url + "/hints", params(), 4);
		assertEquals(Arrays.asList("请空腹", "请带病历"), reply());
		// The third request is the POST from IFPostNetworkSimpleData.
		assertEquals("POST /saved id=7", requests.get(2));
	}

	@Test
	public void pleaseLogInOpensTheLoginClassAndFinishesTheActivityOrTheFragmentsActivity() throws Exception {
		answers.put("/patient", "{\"json\":{\"state\":\"0\",\"msg\":\"请登录后再试\"}}");
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		screen.IFGetNetworkData(url + "/patient", params(), Patient.class, 1);
		assertEquals("failure: 请登录后再试", reply());
		assertFalse(screen.isFinishing());

		// With loginClass set, the same login message opens that class with CLEAR_TOP and finishes
		// the calling screen.
		IFNetworkManager.loginClass = BarScreen.class;
		screen.IFGetNetworkSimpleData(url + "/patient", params(), 2);
		assertEquals("failure: 请登录后再试", reply());
		Intent login = nextStarted();
		assertEquals(BarScreen.class.getName(), className(login));
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());

		BarScreen host = Robolectric.buildActivity(BarScreen.class).setup().get();
		PatientFragment fragment = new PatientFragment();
		host.getSupportFragmentManager().beginTransaction().add(fragment, "patient").commitNow();
		// The handler is built directly with the fragment as listener, so the login reply finishes
		// the activity hosting it.
		new IFNetworkResponseHandler<>(fragment, url, Patient.class, 3).onSuccess(answers.get("/patient"));
		assertEquals(BarScreen.class.getName(), className(nextStarted()));
		assertTrue(host.isFinishing());
	}

	@Test
	public void errorsStripTheBomAndNameBadJsonOtherFaultsAndNetworkFailures() throws Exception {
		// The leading U+FEFF must be stripped before parsing for the name to come through.
		answers.put("/bom", "\ufeff{\"json\":{\"state\":\"1\",\"msg\":\"\",\"name\":\"李四\"}}");
		answers.put("/bad", "<html>");
		answers.put("/nostate", "{\"json\":{\"msg\":\"\"}}");
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		screen.IFGetNetworkData(url + "/bom", params(), Patient.class, 1);
		assertEquals("李四", ((Patient) reply()).name);
		screen.IFGetNetworkData(url + "/bad", params(), Patient.class, 2);
		// A body that is not JSON fails with "暂无数据"; a reply lacking state fails with "未知错误".
		assertEquals("failure: 暂无数据", reply());
		screen.IFGetNetworkDataBySeperator(url + "/bad", params(), Patients.class, 3);
		assertEquals("failure: 暂无数据", reply());
		screen.IFGetNetworkData(url + "/nostate", params(), Patient.class, 4);
		assertEquals("failure: 未知错误", reply());
		local.stop(0);
		// With the server stopped the connection is refused, and the error text is both handed on
		// and toasted.
		screen.IFGetNetworkData(url + "/patient", params(), Patient.class, 5);
		String failure = (String) reply();
		assertTrue(failure, failure.contains("refused"));
		assertEquals(failure.substring("failure: ".length()), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void destroyingTheActivityCancelsItsRequests() throws Exception {
		ActivityController<Screen> screen = Robolectric.buildActivity(Screen.class).setup();
		screen.get().IFGetNetworkSimpleData(url + "/slow", params(), 1);
		waitUntil(() -> !requests.isEmpty());
		// Destroyed after the request reached the server; the sleep outlasts the 500 ms delay, and
		// idling the looper runs any posted reply, so an empty REPLIES shows the reply was
		// dropped.
		screen.pause().stop().destroy();
		Thread.sleep(1000);
		shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
		assertTrue(REPLIES.isEmpty());
	}

	/**
	 * Every call sends id=7, the value the request log is checked against.
	 */
	private static RequestParams params() {
		RequestParams params = new RequestParams();
		params.put("id", "7");
		return params;
	}

	/** Waits for the next reply handed to an activity. */
	private static Object reply() throws InterruptedException {
		waitUntil(() -> !REPLIES.isEmpty());
		// Removing the head consumes one reply per call, keeping replies matched to requests in
		// order.
		return REPLIES.remove(0);
	}
}
