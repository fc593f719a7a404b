/*
 * Holds what a detector shares with its refresher task: an application context, a main-looper
 * handler, an on/off flag and a last result.
 */
package com.bratedex.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AutomationDetector {
    public final Context context;
    public final Handler handler;
    public boolean enabled = false;
    /**
     * Boxed so that null can mean no result has been recorded yet.
     */
    public Boolean lastResult = null;
    public h4.DetectorCallback callback;

    public static final String[] KEYWORDS = {
        "auto", "script", "macro", "click", "tap", "swipe",
        "自动化", "脚本", "录制", "回放", "bot"
    };

    public final androidx.activity.RepeatingTask refresher;

    public AutomationDetector(Context context) {
        // Keeping the application context rather than the passed one stops the detector from
        // holding on to an Activity.
        this.context = context.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
        this.refresher = new androidx.activity.RepeatingTask(11, this);
    }

}
