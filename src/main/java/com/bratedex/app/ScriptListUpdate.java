/*
 * Main-thread handoff for a finished script search: it installs the result list and snippet
 * matches into MainActivity's adapter and shows or hides the empty-state text. Results are dropped
 * if a newer search has started (requestId differs from searchRequestId), search mode has been
 * left, or the activity is finishing or destroyed.
 */
package com.bratedex.app;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScriptListUpdate implements Runnable {
    public final MainActivity activity;
    public final int requestId;
    public final String query;
    public final List<ScriptManager.ScriptInfo> scripts;
    public final Map<String, StringPair> snippets;

    public ScriptListUpdate(MainActivity activity, int requestId, String query, ArrayList scripts, HashMap snippets) {
        this.activity = activity;
        this.requestId = requestId;
        this.query = query;
        this.scripts = scripts;
        this.snippets = snippets;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        int latestId = mainActivity.searchRequestId;
        int requestId = this.requestId;
        if (requestId != latestId || !mainActivity.searchMode || mainActivity.isFinishing() || mainActivity.isDestroyed()) {
            return;
        }
        List<ScriptManager.ScriptInfo> list = this.scripts;
        mainActivity.searchResults = list;
        ScriptListAdapter scriptListAdapter = mainActivity.scriptAdapter;
        scriptListAdapter.searchMode = true;
        String query = this.query;
        if (query == null) {
            query = "";
        }
        scriptListAdapter.searchQuery = query;
        HashMap matches = scriptListAdapter.snippetMatches;
        // Old matches are cleared first so snippets from an earlier query do not stay on these
        // rows. A null map leaves the adapter with none.
        matches.clear();
        Map<String, StringPair> snippets = this.snippets;
        if (snippets != null) {
            matches.putAll(snippets);
        }
        scriptListAdapter.updateItems((List) list);
        // An empty result for an empty query means there are no scripts at all, so it gets
        // different text from a failed match.
        if (list.isEmpty()) {
            String noMatchText = "没有匹配的脚本";
            mainActivity.emptyStateView.setText(query.isEmpty() ? "暂无脚本" : noMatchText);
            mainActivity.emptyStateView.setVisibility(View.VISIBLE);
            return;
        }
        mainActivity.emptyStateView.setVisibility(View.GONE);
    }
}
