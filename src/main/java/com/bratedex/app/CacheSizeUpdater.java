/*
 * Formats a byte count as whole bytes, or as KB or MB with one decimal, and shows it on the given
 * TextView. It is posted to the UI thread once the cache size has been measured.
 */
package com.bratedex.app;

import android.widget.TextView;

public final class CacheSizeUpdater implements Runnable {
    public final WebViewActivity activity;
    public final TextView sizeView;
    public final long sizeBytes;

    public CacheSizeUpdater(WebViewActivity activity, TextView sizeView, long sizeBytes) {
        this.activity = activity;
        this.sizeView = sizeView;
        this.sizeBytes = sizeBytes;
    }

    @Override
    public final void run() {
        this.activity.getClass();
        long size = this.sizeBytes;
        // Thresholds are 1024 and 1048576. For example, 1023 gives "1023 B", 1536 gives "1.5 KB"
        // and 3145728 gives "3.0 MB". String.format uses the default locale, so the decimal
        // separator can differ.
        this.sizeView.setText(size < 1024 ? size + " B" : size < 1048576L ? String.format("%.1f KB", Double.valueOf(size / 1024.0d)) : String.format("%.1f MB", Double.valueOf(size / 1048576.0d)));
    }
}
