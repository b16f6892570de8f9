/*
 * Stand-in for the hospital's server, which can't be had. It answers, on this machine only, the
 * paths that the app's ConstantUrl names at BASE (http://localhost:8080), in the
 * forms the app reads. Every answer is worked out from a data file (users, news and the latest
 * app version with its APK, which lies beside the data file), loaded at start, and from what the
 * app sends. The hospital site's own pages are not rebuilt: each is a plain page that names it.
 * Run alone with the README's command; the tests and the launcher start it in their own JVM.
 */
package com.tortemex.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HospitalServer {

	public static final int PORT = 8080;
	public static final String ROOT = "/";
	public static final File DEFAULT_DATA = new File("stubs/server/hospital.json");

	static class User {
		String account;
		String password;
		String cid;
		String nickname;
		String clientId;
	}

	static class News {
		String Title;
		String Content;
		String QSID;
	}

	static class Version {
		String versionName;
		String description;
		String isforce;
		String apk;
	}

	static class Data {
		List<User> users;
		List<News> news;
		Version version;
	}

	private final Gson gson = new Gson();
	private final Data data;
	private final File folder;
	private final Set<String> signedIn = new HashSet<>();
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final HttpServer server;

	private HospitalServer(File dataFile) throws IOException {
		try (Reader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
			data = gson.fromJson(reader, Data.class);
		}
		folder = dataFile.getAbsoluteFile().getParentFile();
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext(ROOT, exchange -> {
			try {
				handle(exchange);
			} catch (RuntimeException e) {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(executor);
		server.start();
	}

	/** Starts the server on PORT with the data of that file. */
	public static HospitalServer start(File dataFile) throws IOException {
		return new HospitalServer(dataFile);
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The push client id that GETUICLIENT recorded for that user, or null. */
	public synchronized String clientIdOf(String cid) {
		User user = userByCid(cid);
		return user == null ? null : user.clientId;
	}

	/** Whether that user has signed in (LOGIN or REG) and not out (DELCOOKIE). */
	public synchronized boolean isSignedIn(String cid) {
		return signedIn.contains(cid);
	}

	public static void main(String[] args) throws IOException {
		File dataFile = args.length > 0 ? new File(args[0]) : DEFAULT_DATA;
		start(dataFile);
		System.out.println("Hospital server stand-in: http://localhost:" + PORT + ROOT + " (data " + dataFile + ")");
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(ROOT.length());
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		Map<String, String> form = parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
		boolean post = "POST".equals(exchange.getRequestMethod());
		switch (path) {
		case "app/version":
			json(exchange, "versionName", data.version.versionName,
					"download_url", "http://" + exchange.getRequestHeaders().getFirst("Host") + ROOT + "apk/" + data.version.apk,
					"description", data.version.description, "isforce", data.version.isforce);
			break;
		case "app/news":
			if (data.news.isEmpty()) {
				json(exchange, "result", "0", "message", "暂无新闻", "data", data.news);
			} else {
				json(exchange, "result", "1", "message", "成功", "data", data.news);
			}
			break;
		case "app/info":
			userData(exchange, userByCid(query.get("cid")));
			break;
		case "app/medata":
			userData(exchange, userByCid(form.get("CID")));
			break;
		case "app/getuiclient":
			User user = userByCid(form.get("userId"));
			if (user == null) {
				json(exchange, "result", "10000001", "message", "用户不存在");
			} else {
				user.clientId = form.get("clientId");
				json(exchange, "result", "00000000", "message", "成功");
			}
			break;
		case "app/delcookie":
			if (signedIn.remove(form.get("cid"))) {
				json(exchange, "result", "1", "message", "已退出登录");
			} else {
				json(exchange, "result", "0", "message", "未登录");
			}
			break;
		case "login.html":
			login(exchange, post, form);
			break;
		case "reg.html":
			register(exchange, post, form);
			break;
		case "news/detail.html":
			News news = newsById(query.get("QSID"));
			if (news == null) {
				html(exchange, 404, "新闻不存在", "<p>新闻不存在</p>");
			} else {
				html(exchange, 200, news.Title, "<h1>" + escape(news.Title) + "</h1><p>" + escape(news.Content) + "</p>");
			}
			break;
		default:
			if (path.equals("apk/" + data.version.apk)) {
				apk(exchange, new File(folder, data.version.apk));
			} else if (path.endsWith(".html")) {
				html(exchange, 200, path, "<p>" + escape(path) + "</p>");
			} else {
				html(exchange, 404, "404", "<p>没有这个页面</p>");
			}
		}
	}

	/** INFO and MEDATA: result "1" with that user's data, or "0" and a message. */
	private void userData(HttpExchange exchange, User user) throws IOException {
		if (user == null) {
			json(exchange, "result", "0", "message", "请先登录");
		} else {
			Map<String, String> fields = new LinkedHashMap<>();
			fields.put("NickName", user.nickname);
			fields.put("Account", user.account);
			json(exchange, "result", "1", "data", fields);
		}
	}

	private void login(HttpExchange exchange, boolean post, Map<String, String> form) throws IOException {
		if (!post) {
			loginForm(exchange, "");
			return;
		}
		for (User user : data.users) {
			if (user.account.equals(form.get("account")) && user.password.equals(form.get("password"))) {
				signedInPage(exchange, user);
				return;
			}
		}
		loginForm(exchange, "账号或密码错误");
	}

	private void loginForm(HttpExchange exchange, String reason) throws IOException {
		html(exchange, 200, "登录", "<form method=\"post\" action=\"login.html\"><p>" + escape(reason) + "</p>"
				+ "账号 <input name=\"account\"><br>密码 <input type=\"password\" name=\"password\"><br>"
				+ "<button>登录</button></form>");
	}

	/** REG: a new account joins the users (cid one above the highest) and is signed in. */
	private void register(HttpExchange exchange, boolean post, Map<String, String> form) throws IOException {
		if (!post) {
			registerForm(exchange, "");
			return;
		}
		String account = form.getOrDefault("account", "");
		String password = form.getOrDefault("password", "");
		String nickname = form.getOrDefault("nickname", "");
		if (account.isEmpty() || password.isEmpty() || nickname.isEmpty()) {
			registerForm(exchange, "请填写完整");
			return;
		}
		int highest = 1000;
		for (User user : data.users) {
			if (user.account.equals(account)) {
				registerForm(exchange, "账号已存在");
				return;
			}
			highest = Math.max(highest, Integer.parseInt(user.cid));
		}
		User user = new User();
		user.account = account;
		user.password = password;
		user.nickname = nickname;
		user.cid = String.valueOf(highest + 1);
		data.users.add(user);
		signedInPage(exchange, user);
	}

	private void registerForm(HttpExchange exchange, String reason) throws IOException {
		html(exchange, 200, "注册", "<form method=\"post\" action=\"reg.html\"><p>" + escape(reason) + "</p>"
				+ "账号 <input name=\"account\"><br>密码 <input type=\"password\" name=\"password\"><br>"
				+ "昵称 <input name=\"nickname\"><br><button>注册</button></form>"
				+ "<a href=\"javascript:RegFunc.returnHome()\">返回登录</a>");
	}

	/** Signs the user in and hands account, password, cid and nickname to the app's bridge. */
	private void signedInPage(HttpExchange exchange, User user) throws IOException {
		signedIn.add(user.cid);
		html(exchange, 200, "登录成功", "<p>登录成功</p><script>WebViewFunc.jsCallWebView(" + jsString(user.account) + ","
				+ jsString(user.password) + "," + jsString(user.cid) + "," + jsString(user.nickname) + ");</script>");
	}

	/** The APK's bytes; a Range "bytes=N-" gets the rest from N (206), or 416 past the end. */
	private void apk(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile()) {
			html(exchange, 404, "404", "<p>没有安装包</p>");
			return;
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range == null || !range.startsWith("bytes=")) {
			send(exchange, 200, "application/vnd.android.package-archive", bytes);
			return;
		}
		int from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
		if (from >= bytes.length) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
			exchange.sendResponseHeaders(416, -1);
			return;
		}
		exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
		byte[] rest = new byte[bytes.length - from];
		System.arraycopy(bytes, from, rest, 0, rest.length);
		send(exchange, 206, "application/vnd.android.package-archive", rest);
	}

	private User userByCid(String cid) {
		for (User user : data.users) {
			if (user.cid.equals(cid)) {
				return user;
			}
		}
		return null;
	}

	private News newsById(String qsid) {
		for (News news : data.news) {
			if (news.QSID.equals(qsid)) {
				return news;
			}
		}
		return null;
	}

	/** Answers a JSON object of the given names and values. */
	private void json(HttpExchange exchange, Object... namesAndValues) throws IOException {
		Map<Object, Object> object = new LinkedHashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			object.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		send(exchange, 200, "application/json; charset=utf-8", gson.toJson(object).getBytes(StandardCharsets.UTF_8));
	}

	private void html(HttpExchange exchange, int status, String title, String body) throws IOException {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body>"
				+ body + "</body></html>";
		send(exchange, status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** Parses a query string or a form-encoded body. */
	private static Map<String, String> parse(String encoded) throws UnsupportedEncodingException {
		if (encoded == null || encoded.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<String, String> values = new HashMap<>();
		for (String pair : encoded.split("&")) {
			int equals = pair.indexOf('=');
			String name = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			values.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return values;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String jsString(String text) {
		return "'" + text.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c").replace("\n", "\\n") + "'";
	}
}
