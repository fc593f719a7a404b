package com.bratedex.app;

import android.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thumbnail loader of the screenshot picker: a bitmap LRU cache (sized in KB) and the executor that decodes
 * thumbnails (BackgroundTask kind 9). The picker's dismiss handler evicts the cache and stops the executor.
 */
public final class ImageLoader {
    public final int thumbSize;
    public final LruCache cache;
    public final ExecutorService executor;

    public ImageLoader(int thumbSize) {
        this.thumbSize = thumbSize;
        // An eighth of the heap, in KB, like the editor's image panel cache.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        this.cache = new BitmapMemoryCache(this, maxKb, 0);
        this.executor = Executors.newFixedThreadPool(2, new ThumbThreadFactory());
    }
}
