/*
 * Two-stage runnable. Kind 0 only reposts itself as kind 1 on MainActivity's uiHandler. Kind 1
 * increments the script's run count through ScriptManager and then refreshes the list, so the
 * count is saved before the list is rebuilt.
 */
package com.bratedex.app;

public final class ScriptRefreshRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final ScriptManager.ScriptInfo script;

    public ScriptRefreshRunnable(MainActivity activity, ScriptManager.ScriptInfo script, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.script = script;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        ScriptManager.ScriptInfo script = this.script;
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                activity.uiHandler.post(new ScriptRefreshRunnable(activity, script, 1));
                return;
            default:
                activity.scriptManager.incrementRunCount(script.id);
                activity.refreshList();
                return;
        }
    }
}
