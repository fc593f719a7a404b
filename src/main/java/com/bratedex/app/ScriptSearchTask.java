package com.bratedex.app;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Collects name and code matches through filterScripts, then posts one combined snapshot to the UI
 * thread as a ScriptListUpdate.
 */
public final class ScriptSearchTask implements Runnable {
    public final MainActivity activity;
    public final String query;
    public final boolean searchInCode;
    public final int requestId;

    public ScriptSearchTask(MainActivity activity, String query, boolean searchInCode, int requestId) {
        this.activity = activity;
        this.query = query;
        this.searchInCode = searchInCode;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        int DI = MainActivity.DEFAULT_INDEX;
        ArrayList<ScriptManager.ScriptInfo> nameMatches = new ArrayList<>();
        ArrayList<ScriptManager.ScriptInfo> codeMatches = new ArrayList<>();
        HashMap snippets = new HashMap<>();
        try {
            // If filterScripts throws, whatever it had already added is still posted.
            activity.filterScripts(query, searchInCode, nameMatches, codeMatches, snippets);
        } catch (Exception e) { /* 异常时保留已收集的内容，下面的快照仍会被正常提交 */ }
        ArrayList<ScriptManager.ScriptInfo> flat = new ArrayList<>();
        // In the posted list, name matches always come before code matches.
        flat.addAll(nameMatches);
        flat.addAll(codeMatches);

        activity.runOnUiThread(new ScriptListUpdate(activity, requestId, query, flat, snippets));
    }

}
