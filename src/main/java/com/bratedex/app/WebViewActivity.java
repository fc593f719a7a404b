/*
 * Builds an in-app browser screen: it inflates the layout, gives each toolbar button a listener
 * object keyed by a number, and configures the WebView from the "bratedex_settings" preferences.
 * It then loads the intent's url. A plain request goes straight to loadUrl with the extra headers,
 * while a POST is handed to a background thread. The fields hold the views and the current page's
 * URL and title, and the listener and client objects all receive this activity. The static helpers
 * preview a custom user agent, escape a URL for an href, and measure or delete a directory tree.
 */
package com.bratedex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ui.ActivityBase;

/**
 * 内置浏览器：地址栏、前进后退、刷新、关闭、设置（JavaScript、第三方 Cookie、UA、缓存）。
 * Started by the script function openWebView with the extras url, and optionally method, headers
 * and body (a POST is sent by SharedTaskRunnable and its answer loaded as data).
 */
public class WebViewActivity extends ActivityBase {
    public WebView webView;
    public ProgressBar progressBar;
    public EditText urlEditText;
    public View backButton;
    public View forwardButton;
    /**
     * Both start as empty strings rather than null, so the title dialog's isEmpty tests work
     * before any page has reported anything.
     */
    public String currentUrl = "";
    public String currentTitle = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        webView = findViewById(R.id.web_view);
        progressBar = findViewById(R.id.pb_web_progress);
        urlEditText = findViewById(R.id.et_web_url);
        backButton = findViewById(R.id.btn_web_back);
        forwardButton = findViewById(R.id.btn_web_forward);

        // One listener class serves every toolbar button, and its second argument picks the
        // action, so each number must stay tied to its button.
        backButton.setOnClickListener(new WebViewMenuListener(this, 0));
        forwardButton.setOnClickListener(new WebViewMenuListener(this, 1));
        findViewById(R.id.btn_web_reload).setOnClickListener(new WebViewMenuListener(this, 2));
        findViewById(R.id.btn_web_close).setOnClickListener(new WebViewMenuListener(this, 3));
        findViewById(R.id.btn_web_settings).setOnClickListener(new WebViewMenuListener(this, 4));
        findViewById(R.id.btn_web_edit_url).setOnClickListener(new WebViewMenuListener(this, 5));
        // With no title yet, the URL is both shown and copied; for example, an empty title on
        // about:blank shows and copies "about:blank".
        findViewById(R.id.btn_web_copy_title).setOnClickListener(v -> {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle("页面标题");
            builder.setMessage(currentTitle.isEmpty() ? currentUrl : currentTitle);
            builder.setPositiveButton("复制", new DialogClickListener(this, 9, currentTitle.isEmpty() ? currentUrl : currentTitle));
            builder.setNegativeButton("取消", null);
            builder.show();
        });
        // Go on the keyboard's Go key loads what was typed (DialogClickListener 10 adds the scheme).
        urlEditText.setOnEditorActionListener((v, actionId, event) -> {
            // The listener is called directly with a null dialog, and actionId is never checked,
            // so every editor action on the field loads the URL, not just Go; returning true
            // consumes the event.
            new DialogClickListener(this, 10, urlEditText).onClick(null, 0);
            urlEditText.clearFocus();
            return true;
        });

        // If a key is unset, JavaScript is on, third-party cookies are accepted and the user agent
        // key is "ios".
        android.content.SharedPreferences prefs = getSharedPreferences("bratedex_settings", MODE_PRIVATE);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(prefs.getBoolean("webview_js_enabled", true));
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(resolveUserAgent(prefs.getString("webview_ua_key", "ios")));
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, prefs.getBoolean("webview_third_party_cookie", true));
        // The clients are attached before the first load so that the initial page's events reach
        // them.
        webView.setWebViewClient(new WebPageClient(this));
        webView.setWebChromeClient(new WebViewChromeClient(this));

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // A missing or whitespace-only url such as "  " falls back to about:blank.
        if (url == null || url.trim().isEmpty()) url = "about:blank";
        currentUrl = url;
        urlEditText.setText(url);
        Map<String, String> headers = new HashMap<>();
        // Keys and values go through String.valueOf, so non-string entries become text and a null
        // value becomes "null"; an extra that is not a Map leaves the headers empty.
        Object extraHeaders = intent.getSerializableExtra("headers");
        if (extraHeaders instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) extraHeaders).entrySet()) {
                headers.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        // The comparison is case-sensitive, so "post" or a missing method takes the loadUrl path.
        if ("POST".equals(intent.getStringExtra("method"))) {
            // The WebView cannot send headers with a POST: the page is fetched on a thread and
            // its answer loaded as data (DeferredTask kind 4).
            runOnUiThread(new WebViewActionRunnable(this, 0));
            // A missing body is sent as an empty string.
            String body = intent.getStringExtra("body");
            new Thread(new SharedTaskRunnable(this, url, headers, body == null ? "" : body)).start();
        } else {
            webView.loadUrl(url, headers);
        }
        // Each button's enabled state follows the WebView history, and disabled buttons are dimmed
        // to 35% alpha.
        updateNavButtons(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through page history first, and only when there is no earlier page does the
        // key reach super and close the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before super.onDestroy runs.
        webView.destroy();
        super.onDestroy();
    }

    /** The user agent for a settings key: android, ios, windows, or custom (the saved text). */
    public String resolveUserAgent(String key) {
        // Any key other than the three named ones, including "custom", takes the default branch,
        // and an empty custom string yields the system's default WebView user agent.
        switch (key) {
            case "android":
                return "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36";
            case "ios":
                return "Mozilla/5.0 (iPhone; CPU iPhone OS 17_4 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.4 Mobile/15E148 Safari/604.1";
            case "windows":
                return "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36";
            default:
                String custom = getSharedPreferences("bratedex_settings", MODE_PRIVATE).getString("webview_ua_custom", "").trim();
                return custom.isEmpty() ? WebSettings.getDefaultUserAgent(this) : custom;
        }
    }

    public static void updateNavButtons(WebViewActivity activity) {
        activity.backButton.setEnabled(activity.webView.canGoBack());
        activity.backButton.setAlpha(activity.webView.canGoBack() ? 1f : 0.35f);
        activity.forwardButton.setEnabled(activity.webView.canGoForward());
        activity.forwardButton.setAlpha(activity.webView.canGoForward() ? 1f : 0.35f);
    }

    /** Shows the custom user agent being typed; an empty field means the default one is used. */
    public static void updatePreview(EditText editText, TextView preview) {
        String ua = editText.getText().toString().trim();
        preview.setText("预览：" + (ua.isEmpty() ? "（留空则使用默认 UA）" : ua));
    }

    /** The page's URL as a base href: quotes and angle brackets escaped. */
    public static String hrefFor(String url) {
        // The & is replaced first so that entities added by later replacements are not escaped
        // again; a"b becomes a&quot;b, not a&amp;quot;b.
        return url.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void deleteRecursively(File file) {
        // listFiles returns null for a plain file or an unreadable directory, which ends the
        // recursion; delete results are ignored, so a directory whose children could not be
        // removed stays.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }

    /**
     * A path that is neither a readable file nor a listable directory, including one that does not
     * exist, counts as 0 bytes.
     */
    public static long directorySize(File file) {
        if (file.isFile()) return file.length();
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) size += directorySize(child);
        }
        return size;
    }
}
