package com.bratedex.app;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Collects folders and scripts through filterScripts, then posts one combined snapshot to the UI
 * thread as a ScriptListUpdate.
 */
public final class ScriptSearchTask implements Runnable {
    public final MainActivity activity;
    public final String target;
    public final boolean forceReload;
    public final int expectedVersion;

    public ScriptSearchTask(MainActivity a, String t, boolean f, int v) {
        activity = a;
        target = t;
        forceReload = f;
        expectedVersion = v;
    }

    @Override
    public final void run() {
        String t = target;
        boolean f = forceReload;
        int v = expectedVersion;
        int DI = MainActivity.DEFAULT_INDEX;
        MainActivity a = activity;

        ArrayList<ScriptManager.ScriptInfo> folders = new ArrayList<>();
        ArrayList<ScriptManager.ScriptInfo> scripts = new ArrayList<>();
        HashMap folderStates = new HashMap<>();
        try {
            // If filterScripts throws, whatever it had already added is still posted.
            a.filterScripts(t, f, folders, scripts, folderStates);
        } catch (Exception e) { /* 异常时保留已收集的内容，下面的快照仍会被正常提交 */ }
        ArrayList<ScriptManager.ScriptInfo> flat = new ArrayList<>();
        // In the posted list, folders always come before scripts.
        flat.addAll(folders);
        flat.addAll(scripts);

        a.runOnUiThread(new ScriptListUpdate(a, v, t, flat, folderStates));
    }

}
