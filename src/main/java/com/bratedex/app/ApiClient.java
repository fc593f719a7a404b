/*
 * Sends JSON requests over HTTP to one of a fixed list of base URLs and turns the server's reply
 * envelope ("ok", "data", "error") into an ApiResult. request tries the bases in rotation,
 * starting from the index that last succeeded, which is kept in the "bratedex_settings"
 * preferences. Each attempt is handled by doRequest, which opens a connection, writes the body and
 * reads and parses the reply. A 401 on a request that carried a token is also reported to
 * errorListener on the main thread. requestAsync runs a DeferredTask on a new thread, and the
 * static block may replace both bases before any request is made.
 */
package com.bratedex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * API 客户端
 */
public abstract class ApiClient {
    // Multiple API base URLs for failover
    public static final String[] apiBaseUrls = {"https://api-primary.example", "https://api-backup.example"};

    static {
        // The setting bratedex.api.base (a system property, e.g. http://127.0.0.1:18765) points both
        // fixed hosts at a server of the developer's choice; builds and tests set it to the stub server.
        String base = System.getProperty("bratedex.api.base", "");
        if (!base.isEmpty()) {
            apiBaseUrls[0] = base;
            apiBaseUrls[1] = base;
        }
    }

    /**
     * Volatile so that a listener set on one thread is seen by request threads; doRequest reads it
     * once into a local before posting.
     */
    public static volatile MultiCallbackHandler errorListener;

    /**
     * Bound to the main looper, so the 401 callback posted from a request thread runs on the UI
     * thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Blocks on network I/O, so it must run off the main thread; Android rejects network calls
     * made on it. Each base is tried at most once. Example: with two bases and saved index 1, it
     * tries base 1 and then base 0.
     */
    public static ApiResult request(String method, String path, JsonObject body, String authToken) {
        // Load saved index, try each URL in order starting from saved index
        int startIdx = 0;
        if (BrateDexApp.appContext != null) {
            SharedPreferences prefs = BrateDexApp.appContext.getSharedPreferences("bratedex_settings", Context.MODE_PRIVATE);
            startIdx = prefs.getInt("api_base_index", 0);
            // A stored index outside the current list, such as one saved when the list was longer,
            // falls back to 0.
            if (startIdx < 0 || startIdx >= apiBaseUrls.length) startIdx = 0;
        }
        ApiResult lastResult = null;
        for (int attempt = 0; attempt < apiBaseUrls.length; attempt++) {
            int idx = (startIdx + attempt) % apiBaseUrls.length;
            String baseUrl = apiBaseUrls[idx];
            lastResult = doRequest(baseUrl, method, path, body, authToken);
            // failed is set only when doRequest throws, so an HTTP error reply such as a 500 with
            // a JSON body still ends the loop and its index is saved.
            if (!lastResult.failed) {
                // Save the working index
                if (BrateDexApp.appContext != null) {
                    SharedPreferences prefs = BrateDexApp.appContext.getSharedPreferences("bratedex_settings", Context.MODE_PRIVATE);
                    // Writes only when the working index has changed, not on every request.
                    if (prefs.getInt("api_base_index", 0) != idx) {
                        prefs.edit().putInt("api_base_index", idx).apply();
                    }
                }
                break;
            }
            // GET requests always fail over; others only when the connection itself could not be made
            if (!lastResult.retryable && !"GET".equals(method)) break;
        }
        // lastResult is null only when apiBaseUrls is empty.
        return lastResult != null ? lastResult : new ApiResult();
    }

    /**
     * Never throws: any exception becomes a result with failed set and a generic network message.
     */
    private static ApiResult doRequest(String baseUrl, String method, String path, JsonObject body, String authToken) {
        ApiResult result = new ApiResult();
        HttpURLConnection conn = null;
        // Failures after the connection is established are not retried for non-GET requests
        boolean connected = false;

        try {
            URL url = new URL(baseUrl + path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(12000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");

            if (authToken != null && !authToken.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + authToken);
            }

            if (body != null) {
                conn.setDoOutput(true);
            }

            conn.connect();
            // From this point on, any failure counts as non-retryable.
            connected = true;

            if (body != null) {
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }

            int code = conn.getResponseCode();
            // For status 400 and above the body comes from the error stream. That stream may be
            // null, which readStream turns into an empty string.
            InputStream is = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
            String responseBody = readStream(is);

            JsonObject json;
            if (responseBody != null && !responseBody.isEmpty()) {
                // A reply that is not JSON, or is JSON but not an object, throws here and ends as
                // a failed, non-retryable result.
                JsonElement parsed = JsonParser.parseString(responseBody);
                if (!(parsed instanceof JsonObject)) {
                    throw new IllegalStateException("Not a JSON Object: " + parsed);
                }
                json = (JsonObject) parsed;
            } else {
                json = new JsonObject();
            }

            // A missing or JSON-null "ok" counts as not ok.
            boolean ok = json.has("ok") && !(json.get("ok") instanceof JsonNull) && json.get("ok").getAsBoolean();

            // The 401 check runs before ok. A 401 without a token falls through to the generic
            // error branch, whose message includes the status code.
            if (code == 401 && authToken != null && !authToken.isEmpty()) {
                // Only show "session expired" if the user was actually logged in
                result.message = (json.has("error") && !(json.get("error") instanceof JsonNull))
                    ? json.get("error").getAsString()
                    : "登录已过期，请重新登录";
                final MultiCallbackHandler cb = errorListener;
                if (cb != null) {
                    final String msg = result.message;
                    mainHandler.post(new UiTaskRunnable(cb, 1, msg));
                }
            } else if (ok) {
                // A missing or non-object "data" becomes an empty object, so a successful result
                // always has non-null data.
                result.data = (json.has("data") && json.get("data") instanceof JsonObject)
                    ? (JsonObject) json.get("data") : new JsonObject();
            } else {
                result.message = (json.has("error") && !(json.get("error") instanceof JsonNull))
                    ? json.get("error").getAsString()
                    : "请求失败（" + code + "）";
            }

        } catch (Exception e) {
            result.failed = true;
            result.retryable = !connected;
            result.message = "网络连接失败，请检查网络后重试";
        } finally {
            // Runs on every path, including exceptions, so each attempt releases its connection.
            if (conn != null) conn.disconnect();
        }

        return result;
    }

    /**
     * Lines are joined without separators, so line breaks are dropped; this does not change JSON.
     * Closing the reader also closes the stream.
     */
    public static String readStream(InputStream is) throws IOException {
        if (is == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }

    /** 异步请求（后台线程执行） */
    public static void requestAsync(String method, String path, JsonObject body, String authToken, ResultCallback cb) {
        // Starts a new thread for every call, with no pooling.
        new Thread(new DeferredTask(method, path, body, authToken, cb)).start();
    }
}
