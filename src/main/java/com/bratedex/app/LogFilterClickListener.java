/*
 * Handles a click on a log-level badge: members flip that level's entry in the panel's
 * levelFilters, restyle the badge and re-apply the filter, while non-members get a paywall dialog
 * instead.
 */
package com.bratedex.app;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import app.core.PaywallDialog;

/** Toggle log-level filters and refresh. */
public final class LogFilterClickListener implements View.OnClickListener {
    public final LogPanel owner;
    public final int level;
    public final TextView badge;

    public LogFilterClickListener(LogPanel owner, int level, TextView badge) {
        this.owner = owner; this.level = level; this.badge = badge;
    }
    @Override public void onClick(View v) {
        Activity a = owner.activity;
        if (!MembershipManager.getInstance(a).isMember()) {
            PaywallDialog.showFeatureGate(a, "日志过滤");
            return;
        }
        // Toggle whether this level is shown
        boolean now = !java.lang.Boolean.TRUE.equals(owner.levelFilters.get(level));
        owner.levelFilters.put(level, now);
        owner.styleBadge(badge, level, now);
        owner.applyLevelFilter();
    }
}
