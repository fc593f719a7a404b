/*
 * Ignores the Boolean it receives and posts WebViewActionRunnable action 1 onto the activity's UI
 * thread.
 */
package com.bratedex.app;

import android.webkit.ValueCallback;

public final class WebViewValueCallback implements ValueCallback<Boolean> {
    public final WebViewActivity activity;
    public WebViewValueCallback(WebViewActivity activity) { this.activity = activity; }
    @Override public final void onReceiveValue(Boolean removed) {
        activity.runOnUiThread(new WebViewActionRunnable(activity, 1));
    }
}
