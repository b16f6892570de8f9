/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: HTTP requests and
 * downloads on worker threads, reported to a RequestCallBack on the main looper. GET answers are
 * kept in memory, for all HttpUtils objects, for the time configCurrentHttpCacheExpiry gives.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {

	private static final ExecutorService WORKERS = Executors.newCachedThreadPool();
	/** GET answers by URL: the body and the uptime until which it may be reused. */
	private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();

	private long cacheExpiry;

	public void configCurrentHttpCacheExpiry(long expiry) {
		this.cacheExpiry = expiry;
	}

	public void send(HttpMethod method, String url, RequestCallBack<String> callBack) {
		send(method, url, null, callBack);
	}

	public void send(HttpMethod method, String url, RequestParams params, RequestCallBack<String> callBack) {
		long expiry = cacheExpiry;
		work(callBack, () -> {
			Object[] cached = CACHE.get(url);
			if (method == HttpMethod.GET && cached != null && SystemClock.uptimeMillis() < (Long) cached[1]) {
				return (String) cached[0];
			}
			HttpURLConnection connection = open(url);
			connection.setRequestMethod(method.name());
			if (method == HttpMethod.POST && params != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(params.formBody().getBytes("UTF-8"));
				}
			}
			checkStatus(connection);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			copy(connection.getInputStream(), bytes, 0, 0, callBack);
			String body = bytes.toString("UTF-8");
			if (method == HttpMethod.GET && expiry > 0) {
				CACHE.put(url, new Object[] { body, SystemClock.uptimeMillis() + expiry });
			}
			return body;
		});
	}

	/**
	 * Writes the body at url to the target file. With autoResume and a part already there, asks
	 * for the rest and appends it; a server that answers 200 instead sends it all again.
	 */
	public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
			RequestCallBack<File> callBack) {
		onMain(callBack::onStart);
		work(callBack, () -> {
			File file = new File(target);
			file.getParentFile().mkdirs();
			long have = autoResume && file.exists() ? file.length() : 0;
			HttpURLConnection connection = open(url);
			if (have > 0) {
				connection.setRequestProperty("Range", "bytes=" + have + "-");
			}
			// 416: nothing is left to fetch after the part already there
			if (have == 0 || connection.getResponseCode() != 416) {
				checkStatus(connection);
				boolean append = connection.getResponseCode() == 206;
				long start = append ? have : 0;
				long length = connection.getContentLengthLong();
				try (OutputStream out = new FileOutputStream(file, append)) {
					copy(connection.getInputStream(), out, start, length < 0 ? 0 : start + length, callBack);
				}
			}
			return file;
		});
		return new HttpHandler<>();
	}

	/** A request's work on a worker thread, giving its result or failing. */
	private interface Request<T> {
		T run() throws IOException, HttpException;
	}

	/** Runs the request on a worker and reports its result, or its failure, on the main looper. */
	private static <T> void work(RequestCallBack<T> callBack, Request<T> request) {
		WORKERS.execute(() -> {
			try {
				ResponseInfo<T> info = new ResponseInfo<>(request.run());
				onMain(() -> callBack.onSuccess(info));
			} catch (HttpException e) {
				fail(callBack, e);
			} catch (IOException e) {
				fail(callBack, new HttpException(e));
			}
		});
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		connection.setUseCaches(false);
		return connection;
	}

	private static void checkStatus(HttpURLConnection connection) throws IOException, HttpException {
		int status = connection.getResponseCode();
		if (status / 100 != 2) {
			throw new HttpException(status, connection.getResponseMessage());
		}
	}

	/** Copies in to out; with a total, reports each block read to the callback's onLoading. */
	private static void copy(InputStream in, OutputStream out, long current, long total, RequestCallBack<?> callBack)
			throws IOException {
		try (InputStream input = in) {
			byte[] buffer = new byte[8192];
			for (int n; (n = input.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
				current += n;
				long done = current;
				if (total > 0) {
					onMain(() -> callBack.onLoading(total, done, false));
				}
			}
		}
	}

	private static void fail(RequestCallBack<?> callBack, HttpException error) {
		onMain(() -> callBack.onFailure(error, error.getMessage()));
	}

	private static void onMain(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
