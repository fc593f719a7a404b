/*
 * Returns true for members without checking anything else; otherwise true only when every
 * running-script entry is null or marked stopped.
 */
package com.bratedex.app;

import android.content.Context;

public abstract class RunningScriptChecker {

    public static boolean hasNoRunningScripts(Context context) {
        if (MembershipManager.getInstance(context).isMember()) return true;
        int activeCount = 0;
        for (ScriptEngine.RunningInfo info : ScriptEngine.getRunningScripts().values()) {
            if (info != null && !info.stopped) activeCount++;
        }
        return activeCount == 0;
    }
}
