package com.bratedex.app;

import android.webkit.ValueCallback;

public final class WebViewValueCallback implements ValueCallback {
    public final WebViewActivity activity;
    public WebViewValueCallback(WebViewActivity a) { activity = a; }
    /**
     * The value is ignored; it only posts action 1 to the UI thread.
     */
    @Override public final void onReceiveValue(Object v) {
        WebViewActivity a = activity;
        a.runOnUiThread(new WebViewActionRunnable(a, 1));
    }
}
