/*
 * Click handler for the crash-log screen, switched on action: 0 closes the activity, 1 asks for
 * confirmation before clearing the current tab's logs, 2 loads tab 0, and any other value loads
 * tab 1.
 */
package com.bratedex.app;

import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

public final class LogClickListener implements View.OnClickListener {
    public final int action;
    public final CrashLogActivity activity;

    public LogClickListener(CrashLogActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                activity.finish();
                break;
            }
            case 1: {
                ArrayList<?> logs = activity.logs;
                // With no logs, nothing is shown. The current tab's label goes into both title and
                // message, e.g. 3 crash logs yields a prompt naming 3 entries; confirming runs a
                // MultiActionClickListener built with 1 and this activity, and cancel only
                // dismisses.
                if (!logs.isEmpty()) {
                    String t = (activity.currentTab == 0) ? "脚本日志" : "崩溃日志";
                    MaterialAlertDialogBuilder d = new MaterialAlertDialogBuilder(activity);
                    d.setTitle("清空" + t);
                    d.setMessage("确定清空全部 " + logs.size() + " 条" + t + "？");
                    d.setPositiveButton("清空", new MultiActionClickListener(1, activity));
                    d.setNegativeButton("取消", null);
                    d.show();
                }
                break;
            }
            case 2: {
                activity.loadTab(0);
                break;
            }
            default: {
                activity.loadTab(1);
                break;
            }
        }
    }
}
