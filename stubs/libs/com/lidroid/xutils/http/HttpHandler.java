/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: the handle that
 * HttpUtils.download returns. The app only keeps it.
 */
package com.lidroid.xutils.http;

public class HttpHandler<T> {
}
