/*
 * Wipes web data for a WebViewActivity on click. Kind 0 clears the WebView cache and deletes the
 * "WebView" folder under the app cache directory. Every other kind does the same and also removes
 * all cookies, web storage and form data. Both paths then start UiTaskRunnable kind 19 with the
 * label on a new thread and show a toast.
 */
package com.bratedex.app;

import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

// Clears the WebView cache (kind 0) or all WebView data (other kinds).
public final class CacheClearListener implements View.OnClickListener {

    public final int kind;
    public final WebViewActivity activity;
    public final TextView label;

    public CacheClearListener(WebViewActivity activity, TextView label, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.label = label;
    }

    @Override
    public final void onClick(View v) {
        switch(kind) {
            case 0:
                activity.webView.clearCache(true);
                try {
                    // Deletion errors are swallowed, so the remaining steps and the toast still
                    // run.
                    WebViewActivity.deleteRecursively(new File(activity.getCacheDir(), "WebView"));
                } catch (Exception e) {
                }
                // Runs on a fresh thread, so this click handler does not wait for the task.
                new Thread(new UiTaskRunnable(activity, 19, label)).start();
                Toast.makeText(activity, "缓存已清除", Toast.LENGTH_SHORT).show();
                return;
            default:
                activity.webView.clearCache(true);
                try {
                    WebViewActivity.deleteRecursively(new File(activity.getCacheDir(), "WebView"));
                } catch (Exception e) {
                }
                CookieManager cm = CookieManager.getInstance();
                // A null callback means no completion notice. flush then writes the cookie store
                // to persistent storage.
                cm.removeAllCookies(null);
                cm.flush();
                WebStorage.getInstance().deleteAllData();
                activity.webView.clearFormData();
                new Thread(new UiTaskRunnable(activity, 19, label)).start();
                Toast.makeText(activity, "全部 WebView 数据已清除", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
