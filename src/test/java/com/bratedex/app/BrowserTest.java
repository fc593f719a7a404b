/*
 * Checks that LoginActivity's agreement text links open LegalActivity on bundled asset pages, and
 * that WebViewActivity handles pages served by StubServerRule or by site's raw socket server.
 * WebViewActivity takes url, method, body and headers extras. For a POST, the tests expect the
 * reply to be loaded as data with the request URL as base. For a redirect, they expect the target
 * to be loaded by URL with its cookie kept. The address bar, reload, close, copy-title and
 * settings dialog are driven through their buttons and dialogs.
 */
package com.bratedex.app;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.chip.ChipGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Legal pages from the login screen, and the in-app browser with a page served by the stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    @Rule
    public StubServerRule server = new StubServerRule("freeDailyRuns=10\n");

    /**
     * The agreement TextView holds two ClickableSpans, expected in the order user agreement then
     * privacy policy.
     */
    @Test
    public void theLoginScreensLinksOpenBothBundledLegalPages() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        android.text.Spanned text = (android.text.Spanned) ((TextView) login.findViewById(R.id.tv_agreement)).getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        String[] pages = {"user_agreement.html", "privacy_policy.html"};
        String[] titles = {"用户协议", "隐私政策"};
        for (int i = 0; i < 2; i++) {
            // Invokes each span's click handler as a tap on the text would, then builds
            // LegalActivity from the intent it started.
            links[i].onClick(login.findViewById(R.id.tv_agreement));
            Intent intent = shadowOf(login).getNextStartedActivity();
            LegalActivity legal = Robolectric.buildActivity(LegalActivity.class, intent).setup().get();
            assertEquals(titles[i], legal.getTitle().toString());
            ShadowWebView web = shadowOf((android.webkit.WebView) legal.findViewById(R.id.web_legal));
            // The page is loaded from the APK assets under legal/, not from the network.
            assertEquals("file:///android_asset/legal/" + pages[i], web.getLastLoadedUrl());
            // Reads the same asset directly to confirm the file is bundled and its h1 matches the
            // screen title.
            try (InputStream in = legal.getAssets().open("legal/" + pages[i])) {
                assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<h1>" + titles[i] + "</h1>"));
            }
        }
    }

    /**
     * Points any intent at WebViewActivity before building it, so callers pass only extras.
     */
    WebViewActivity open(Intent intent) {
        return Robolectric.buildActivity(WebViewActivity.class, intent.setClassName(RuntimeEnvironment.getApplication(),
                WebViewActivity.class.getName())).setup().get();
    }

    @Test
    public void aPostIsSentAndItsAnswerShownThenTheBarNavigates() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Test", "1");
        // Headers travel as a HashMap extra, which is Serializable; the method and body are plain
        // strings.
        WebViewActivity w = open(new Intent().putExtra("url", StubServerRule.url("/page")).putExtra("method", "POST")
                .putExtra("body", "q=hello").putExtra("headers", headers));
        ShadowWebView web = shadowOf(w.webView);
        // The POST runs off the main thread, and its reply is then shown through
        // loadDataWithBaseURL, so the test waits for that call.
        StubServerRule.await(() -> web.getLastLoadDataWithBaseURL() != null);
        assertEquals(StubServerRule.url("/page"), web.getLastLoadDataWithBaseURL().baseUrl);
        // The stub's /page reply includes the method and body it received, which proves both were
        // sent.
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("method=POST"));
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("body=q=hello"));
        // currentUrl follows the request URL, not the about:blank-style address of a data load.
        assertEquals(StubServerRule.url("/page"), w.currentUrl);

        // Edit the address: the typed host gets https:// unless it has a scheme.
        w.findViewById(R.id.btn_web_edit_url).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_dialog_input)).setText(StubServerRule.url("/page?next=1"));
        // A typed value that already has a scheme is loaded unchanged.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(StubServerRule.url("/page?next=1"), web.getLastLoadedUrl());
        w.findViewById(R.id.btn_web_reload).performClick();
        // Reload is forwarded to the WebView exactly once.
        assertEquals(1, web.getReloadInvocations());
        w.findViewById(R.id.btn_web_close).performClick();
        assertTrue(w.isFinishing());
    }

    /** Answers one connection after another with the given raw responses (header names as written). */
    static ServerSocket site(String... responses) throws Exception {
        // Port 0 takes a free port, the backlog is 5, and the socket listens on loopback only.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // A single thread serves the responses in order, one per accepted connection, and stops
        // after the last one.
        new Thread(() -> {
            for (String response : responses) {
                try (Socket s = server.accept()) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    int length = 0;
                    // Reads header lines up to the blank line and keeps the Content-Length; 15 is
                    // the length of "content-length:".
                    for (String h = r.readLine(); h != null && !h.isEmpty(); h = r.readLine()) {
                        if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
                    }
                    // Consumes the request body before answering, so the client has finished
                    // sending; a single read may return fewer characters than asked.
                    r.read(new char[length]);
                    // The raw response is written as given. Closing the socket at the end of the
                    // try block ends it, matching its Connection: close. An error on one
                    // connection is ignored so later responses are still served.
                    s.getOutputStream().write(response.getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
            }
        }).start();
        return server;
    }

    @Test
    public void aPostRedirectKeepsItsCookieAndAQuotedCharsetIsRead() throws Exception {
        byte[] page = "<html><head></head><body>你好</body></html>".getBytes(StandardCharsets.UTF_8);
        // The 302 with its Set-Cookie answers the first activity's POST to /login. That activity
        // is expected to pass /home to loadUrl, which the Robolectric WebView shadow records
        // without fetching, so the 200 response is left for the second activity's POST.
        try (ServerSocket server = site(
                "HTTP/1.1 302 Found\r\nSet-Cookie: sid=abc; Path=/\r\nLocation: /home\r\nContent-Length: 0\r\nConnection: close\r\n\r\n",
                "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=\"UTF-8\"\r\nContent-Length: " + page.length
                        + "\r\nConnection: close\r\n\r\n" + new String(page, StandardCharsets.UTF_8))) {
            String base = "http://127.0.0.1:" + server.getLocalPort();
            WebViewActivity w = open(new Intent().putExtra("url", base + "/login").putExtra("method", "POST").putExtra("body", "u=a"));
            StubServerRule.await(() -> (base + "/home").equals(shadowOf(w.webView).getLastLoadedUrl()));
            // The cookie from the redirect reply is stored in CookieManager for the host.
            // String.valueOf turns a missing cookie into "null" so the check fails instead of
            // throwing.
            assertTrue(String.valueOf(android.webkit.CookieManager.getInstance().getCookie(base + "/home")).contains("sid=abc"));

            WebViewActivity q = open(new Intent().putExtra("url", base + "/page").putExtra("method", "POST").putExtra("body", "u=a"));
            StubServerRule.await(() -> shadowOf(q.webView).getLastLoadDataWithBaseURL() != null);
            // The charset in the Content-Type is in quotes; the text is decoded correctly only if
            // the quotes are removed before looking up the charset.
            assertTrue(shadowOf(q.webView).getLastLoadDataWithBaseURL().data.contains("你好"));
        }
    }

    @Test
    public void theTitleIsCopiedAndTheSettingsAreSavedAndApplied() {
        // Without a method extra the URL is loaded directly with loadUrl.
        WebViewActivity w = open(new Intent().putExtra("url", StubServerRule.url("/page")));
        assertEquals(StubServerRule.url("/page"), shadowOf(w.webView).getLastLoadedUrl());
        // Sets the title field directly, since no page load here reports a title.
        w.currentTitle = "测试页面";
        w.findViewById(R.id.btn_web_copy_title).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ClipboardManager cm = (ClipboardManager) w.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("测试页面", cm.getPrimaryClip().getItemAt(0).getText().toString());

        w.findViewById(R.id.btn_web_settings).performClick();
        Dialog s = ShadowDialog.getLatestDialog();
        ((ToggleSwitch) s.findViewById(R.id.dlg_switch_js)).setChecked(false);
        ((ChipGroup) s.findViewById(R.id.dlg_chip_group_ua)).check(R.id.chip_ua_custom);
        EditText custom = s.findViewById(R.id.dlg_et_custom_ua);
        assertEquals(android.view.View.VISIBLE, custom.getVisibility());
        custom.setText("BrateDexTest/1.0");
        // The preview updates as the custom agent is typed.
        assertEquals("预览：BrateDexTest/1.0", ((TextView) s.findViewById(R.id.dlg_tv_ua_preview)).getText().toString());
        s.findViewById(R.id.dlg_btn_clear_cookies).performClick();
        ShadowLooper.idleMainLooper();
        // Closing the dialog saves the choices to preferences and applies them to the live
        // WebView; the four checks below cover both.
        s.findViewById(R.id.dlg_btn_close).performClick();
        ShadowLooper.idleMainLooper();
        SharedPreferences sp = w.getSharedPreferences("bratedex_settings", 0);
        assertFalse(sp.getBoolean("webview_js_enabled", true));
        assertEquals("custom", sp.getString("webview_ua_key", ""));
        assertEquals("BrateDexTest/1.0", w.webView.getSettings().getUserAgentString());
        assertFalse(w.webView.getSettings().getJavaScriptEnabled());
    }
}
