package com.bratedex.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Applies one finished search to MainActivity, but only if it is still the latest request.
 */
public final class ScriptListUpdate implements Runnable {
    public final MainActivity activity;
    public final int requestId;
    public final String query;
    public final List<ScriptManager.ScriptInfo> scripts;
    public final Map<String, StringPair> extras;

    public ScriptListUpdate(MainActivity mainActivity, int i, String str, ArrayList arrayList, HashMap hashMap) {
        this.activity = mainActivity;
        this.requestId = i;
        this.query = str;
        this.scripts = arrayList;
        this.extras = hashMap;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        int i = mainActivity.searchRequestId;
        int i2 = this.requestId;
        // A result is dropped if a newer search was started, search mode was left, or the activity
        // is going away.
        if (i2 != i || !mainActivity.searchMode || mainActivity.isFinishing() || mainActivity.isDestroyed()) {
            return;
        }
        List<ScriptManager.ScriptInfo> list = this.scripts;
        mainActivity.searchResults = list;
        ScriptListAdapter scriptListAdapter = mainActivity.scriptAdapter;
        scriptListAdapter.searchMode = true;
        String str = this.query;
        if (str == null) {
            // A null query is treated as empty, which decides the empty-state text below.
            str = "";
        }
        scriptListAdapter.searchQuery = str;
        HashMap map = scriptListAdapter.snippetMatches;
        // Cleared first so entries from an earlier search never survive into this one.
        map.clear();
        Map<String, StringPair> map2 = this.extras;
        if (map2 != null) {
            map.putAll(map2);
        }
        // The adapter's query and matches are set before this call, so the new items bind with
        // them.
        scriptListAdapter.updateItems((List) list);
        if (list.isEmpty()) {
            String str3 = "没有匹配的脚本";
            // An empty query means no scripts at all; otherwise nothing matched the query.
            mainActivity.emptyStateView.setText(str.isEmpty() ? "暂无脚本" : str3);
            mainActivity.emptyStateView.setVisibility(0);
            return;
        }
        mainActivity.emptyStateView.setVisibility(8);
    }
}
