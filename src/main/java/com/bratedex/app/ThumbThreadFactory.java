/*
 * Creates the thumb-loader threads as daemons, so they never hold the process open, at one step
 * below normal priority.
 */
package com.bratedex.app;

import java.util.concurrent.ThreadFactory;

public final class ThumbThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "thumb-loader");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        t.setDaemon(true);
        return t;
    }
}
