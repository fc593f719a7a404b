/*
 * Carries one of five jobs in five untyped slots, and run casts the slots back according to kind.
 * The jobs are a confirm dialog, copying log text, setting a time label, a script alert, and an
 * HTTP POST whose response is loaded into a web view. The two typed constructors fix kind at 3 and
 * 4. The generic one lets callers pick any kind, and every kind outside 0 to 3 takes the POST
 * path. The log and POST results reach views only through panel.mainHandler or
 * activity.runOnUiThread.
 */
package com.bratedex.app;

import android.webkit.CookieManager;
import android.widget.TextView;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/** Runnable that dispatches on {@code kind} to work for ScriptEngine, LogPanel, ScheduleActivity
 *  and WebViewActivity. */
public final class SharedTaskRunnable implements Runnable {

    public final int  kind; // 0=confirm bridge call, 1=read log text, 2=time labels, 3=script alert, other=POST page load
    /**
     * What the slots mean depends on kind. For kind 1, first is the LogPanel, second the long[]
     * line starts, target the int[] line lengths and extra the int[] order. For the POST path,
     * first is the URL, second the body, extra the header map and target the activity.
     */
    public final Object target;
    public final Object extra;
    public final Object first;
    public final Serializable second;

    public SharedTaskRunnable(ScriptEngine target, ScriptEngine.RunningInfo ri, String msg, String titleSuffix) {
        this.kind = 3; this.target = target; this.extra = ri;
        this.first = msg; this.second = titleSuffix;
    }

    public SharedTaskRunnable(WebViewActivity target, String url, Map<String, String> headers, String body) {
        this.kind = 4; this.target = target; this.first = url;
        this.extra = headers; this.second = body;
    }

    /**
     * The arguments come in the order first, second, target, extra, kind, not in field order.
     * Arrays such as long[] are Serializable, so they fit in second.
     */
    public SharedTaskRunnable(Object first, Serializable second, Object target, Object extra, int kind) {
        this.kind = kind; this.first = first; this.second = second;
        this.target = target; this.extra = extra;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        switch (kind) {
            case 0:
                // target and extra must hold an AtomicBoolean and a CountDownLatch, or the casts
                // throw ClassCastException.
                ScriptEngine.Bridge.showConfirm((String) first, (String) second,
                    (AtomicBoolean) target, (CountDownLatch) extra); break;
            // Reads at most 5242880 bytes of the log. When both lineStarts and lineLengths are given, only the
            // selected lines are copied. Otherwise the whole file is read up to that limit.
            case 1: {
                LogPanel panel = (LogPanel) first;
                long[] lineStarts = (long[]) second;
                int[] lineLengths = (int[]) target;
                int[] order = (int[]) extra;
                File f = panel.logFile;
                String text = null; String error = null; boolean truncated = false;
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(
                        (int) Math.min(f.length(), 5242880L));
                    CopyProgress readState = new CopyProgress();
                    if (lineStarts != null && lineLengths != null) {
                        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                            panel.copyLines(order, lineStarts, lineLengths, raf, baos, 5242880L, readState);
                        }
                    } else {
                        LogPanel.readFileLimited(f, baos, readState);
                    }
                    byte[] bytes = baos.toByteArray();
                    // Drop a multi-byte UTF-8 sequence that is cut off at the end of the buffer
                    // (at most 3 trailing continuation bytes are examined).
                    int byteLen = bytes.length;
                    int lead = byteLen - 1;
                    int trimmed = 0;
                    // Example: a buffer ending E4 B8 steps back one continuation byte to E4, a
                    // 3-byte lead. Only 2 bytes remain from that index, so byteLen becomes the
                    // index and both bytes are dropped. A buffer ending E4 B8 AD keeps all three
                    // bytes.
                    while (lead >= 0 && (bytes[lead] & 0xC0) == 0x80 && trimmed < 3) {
                        lead--; trimmed++;
                    }
                    if (lead >= 0) {
                        int seqLen;
                        int b = bytes[lead] & 0xFF;
                        if ((b & 0x80) == 0)           seqLen = 1;
                        else if ((b & 0xE0) == 0xC0)   seqLen = 2;
                        else if ((b & 0xF0) == 0xE0)   seqLen = 3;
                        else if ((b & 0xF8) == 0xF0)   seqLen = 4;
                        else seqLen = 0; // not a lead byte
                        // seqLen 0 also covers a fourth continuation byte reached after three
                        // steps back. In that case byteLen drops to that index.
                        if (seqLen == 0 || byteLen - lead < seqLen) {
                            byteLen = lead;
                        }
                    }
                    String full = new String(bytes, 0, byteLen, StandardCharsets.UTF_8);
                    // Starts from the limit flag reported by the reader in readState. The char cap below
                    // can also set it.
                    truncated = readState.truncated;
                    // Keep at most the first 300000 chars without splitting a surrogate pair
                    if (full.length() > 300000) {
                        truncated = true;
                        int end = 300000;
                        // If char 299999 is a high surrogate, its low half lies past the cut. end
                        // then drops to 299999, so the pair is left out whole.
                        if (Character.isHighSurrogate(full.charAt(end - 1))) end--;
                        text = full.substring(0, end);
                    } else {
                        text = full;
                    }
                } catch (Exception e) {
                    // An exception with a null message is reported by its class name, e.g.
                    // NullPointerException.
                    error = e.getMessage() != null ? e.getMessage()
                        : e.getClass().getSimpleName();
                }
                final String ftext = text;
                final String ferror = error;
                // Marks a targeted copy whenever an order array was supplied, even if lineStarts or lineLengths is
                // null.
                final boolean targeted = order != null;
                final boolean wasTruncated = truncated;
                // Text or error is always handed to panel.mainHandler. This branch itself touches no
                // views.
                panel.mainHandler.post(new LogCopyRunnable(panel, ftext, ferror, targeted, wasTruncated));
            } break;
            case 2: {
                int[] hO = (int[]) first, hP = (int[]) second;
                TextView th = (TextView) target, tm = (TextView) extra;
                // Example: hO[0]=7 and hP[0]=5 give "07:05". Both TextViews get the same text.
                String t = String.format(Locale.getDefault(), "%02d:%02d", hO[0], hP[0]);
                th.setText(t); tm.setText(t);
            } break;
            case 3:
                ScriptEngine.showAlertFor((ScriptEngine) target, (ScriptEngine.RunningInfo) extra,
                    (String) first, (String) second);
                break;
            // POSTs body to url and loads the response into the activity.
            default: {
                WebViewActivity activity = (WebViewActivity) target;
                String url = (String) first;
                Map<String, String> headers = (Map<String, String>) extra;
                String body = (String) second;
                HttpURLConnection conn = null;
                try {
                    // The cast holds for http and https URLs. Other schemes throw
                    // ClassCastException, which the catch below reports as a load failure.
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    // Automatic redirects are off so each 3xx is handled below: 307/308 resend the
                    // POST, and 301/302/303 go back to the activity.
                    conn.setInstanceFollowRedirects(false);
                    conn.setRequestProperty("Accept",
                        "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                    if (headers != null) {
                        for (Map.Entry<String, String> h : headers.entrySet()) {
                            conn.setRequestProperty(h.getKey(), h.getValue());
                        }
                    }
                    // The body is encoded once and reused on every hop. Content-Length counts
                    // bytes, so "é" adds 2.
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
                    OutputStream os = conn.getOutputStream();
                    // A failed write closes the stream and then rethrows, and a successful one
                    // closes it after the flush, so the stream is closed on both paths.
                    try {
                        os.write(bytes);
                        os.flush();
                    } catch (Throwable t) {
                        os.close();
                        throw t;
                    }
                    os.close();
                    int code = conn.getResponseCode();
                    String current = url;
                    int redirects = 0;
                    // 307/308 are followed here so the POST body is sent again
                    while ((code == 307 || code == 308) && redirects < 5) {
                        // Without a Location header the loop stops, and the 307/308 response
                        // itself is read as the page.
                        String loc = conn.getHeaderField("Location");
                        if (loc == null || loc.isEmpty()) break;
                        // Cookies set by each intermediate response are stored under that hop's
                        // URL before the request moves on.
                        List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
                        if (setCookies != null) {
                            for (String c : setCookies) {
                                CookieManager.getInstance().setCookie(current, c);
                            }
                        }
                        conn.disconnect();
                        try {
                            current = new URL(new URL(current), loc).toString();
                        } catch (Exception e) {
                            current = loc;
                        }
                        // Each hop gets a new connection with the same method, timeouts, headers
                        // and body as the first request.
                        conn = (HttpURLConnection) new URL(current).openConnection();
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setConnectTimeout(15000);
                        conn.setReadTimeout(30000);
                        conn.setInstanceFollowRedirects(false);
                        conn.setRequestProperty("Accept",
                            "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                        if (headers != null) {
                            for (Map.Entry<String, String> h : headers.entrySet()) {
                                conn.setRequestProperty(h.getKey(), h.getValue());
                            }
                        }
                        conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
                        OutputStream os1 = conn.getOutputStream();
                        try {
                            os1.write(bytes);
                            os1.flush();
                        } catch (Throwable t) {
                            os1.close();
                            throw t;
                        }
                        os1.close();
                        code = conn.getResponseCode();
                        // After 5 hops the loop ends even on another 307/308, and that response is
                        // read as the page.
                        redirects++;
                    }
                    CookieManager cookieManager = CookieManager.getInstance();
                    // Cookies from the final response are stored under the final URL. They are
                    // flushed only when there were any.
                    List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
                    if (setCookies != null) {
                        for (String c : setCookies) {
                            cookieManager.setCookie(current, c);
                        }
                        cookieManager.flush();
                    }
                    // 301/302/303 are handed back to the activity as a plain navigation
                    if (code == 301 || code == 302 || code == 303) {
                        // A 301/302/303 without a Location header is not followed, and its body is
                        // loaded like any other response.
                        String loc = conn.getHeaderField("Location");
                        if (loc != null && !loc.isEmpty()) {
                            conn.disconnect();
                            try {
                                loc = new URL(new URL(current), loc).toString();
                            } catch (Exception ignored) {
                            }
                            // The absolute URL goes to a UiTaskRunnable with code 18 on the UI
                            // thread. return skips reading the body, and the finally block still
                            // disconnects.
                            activity.runOnUiThread(new UiTaskRunnable(activity, 18, loc));
                            return;
                        }
                    }
                    InputStream in;
                    // getInputStream throws for error statuses, so the error stream is read
                    // instead. If that is null too, the page is empty.
                    try {
                        in = conn.getInputStream();
                    } catch (Exception e) {
                        in = conn.getErrorStream();
                    }
                    String contentType = conn.getContentType();
                    String charset = "UTF-8";
                    // Splits off the parameters: "text/html; charset="utf-8"" gives contentType
                    // "text/html" and charset utf-8 once the quotes are removed. Without a charset
                    // parameter, UTF-8 is kept.
                    if (contentType != null && contentType.contains(";")) {
                        String[] parts = contentType.split(";", 2);
                        contentType = parts[0].trim();
                        if (parts[1].contains("charset=")) {
                            charset = parts[1].split("charset=")[1].split("[;\\s]")[0].trim().replace("\"", "");
                        }
                    }
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    if (in != null) {
                        byte[] chunk = new byte[8192];
                        int read;
                        while ((read = in.read(chunk)) != -1) {
                            buffer.write(chunk, 0, read);
                        }
                        in.close();
                    }
                    // An unknown charset name makes toString throw, and the outer catch reports
                    // that as a load failure.
                    String page = buffer.toString(charset);
                    // Non-2xx pages are still loaded. A short toast shows the status, e.g. "HTTP
                    // 404".
                    if (code < 200 || code >= 300) {
                        final int status = code;
                        activity.runOnUiThread(() -> android.widget.Toast.makeText(activity, "HTTP " + status, android.widget.Toast.LENGTH_SHORT).show());
                    }
                    if (contentType != null && contentType.contains("text/html")) {
                        // Relative links in the page must resolve against the final URL
                        String baseTag = "<base href=\"" + WebViewActivity.hrefFor(current) + "\">";
                        // replace inserts the tag after every exact "<head>" or "<HEAD>". A head
                        // tag with attributes matches neither, so the page gets a new head
                        // prepended.
                        if (page.contains("<head>")) {
                            page = page.replace("<head>", "<head>" + baseTag);
                        } else if (page.contains("<HEAD>")) {
                            page = page.replace("<HEAD>", "<HEAD>" + baseTag);
                        } else {
                            page = "<head>" + baseTag + "</head>" + page;
                        }
                    }
                    // Without a Content-Type the page is treated as text/html. A type without
                    // parameters is passed on exactly as received.
                    String mimeType = contentType != null ? contentType : "text/html";
                    // The final URL after any redirects goes to DeferredTask on the UI thread,
                    // together with the page, MIME type and charset.
                    activity.runOnUiThread(new DeferredTask(activity, current, page, mimeType, charset));
                } catch (Exception e) {
                    // Nothing is shown when the thread was interrupted. Otherwise the progress bar
                    // is hidden and a long toast shows the exception message, which may be null.
                    if (!Thread.currentThread().isInterrupted()) {
                        final String error = e.getMessage();
                        activity.runOnUiThread(() -> {
                            activity.progressBar.setVisibility(android.view.View.GONE);
                            android.widget.Toast.makeText(activity, "网页加载失败：" + error, android.widget.Toast.LENGTH_LONG).show();
                        });
                    }
                } finally {
                    // Disconnects whichever connection is current, including after the early
                    // return for 301/302/303.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            } break;
        }
    }
}
