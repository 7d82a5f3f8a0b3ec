/*
 * Stand-in for the host SDK's HTTP helper: the game SDK that loads this plug-in can't be had here.
 * One real request off the main thread: method 1 is GET, anything else POST with the params as a form body.
 * An answer other than HTTP 200 gives onError(status, body); no answer gives onError(-1, reason).
 */
package com.renvanex.ymnsdk.action;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpHelper {

    private int mMethod;

    public HttpHelper(Context context) {
    }

    public void setMethod(int method) {
        mMethod = method;
    }

    public void createHttpRequest(final String url, final String params, final HttpListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    if (mMethod != 1) {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(params.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    int status = connection.getResponseCode();
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    if (status == HttpURLConnection.HTTP_OK) {
                        listener.onComplete(body);
                    } else {
                        listener.onError(status, body);
                    }
                } catch (IOException e) {
                    listener.onError(-1, String.valueOf(e));
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }, "HttpHelper").start();
    }
}
