package com.bratedex.app;

/**
 * Kind 0 re-posts itself as kind 1 on uiHandler, so the script update and list refresh run on that
 * handler's thread.
 */
public final class ScriptRefreshRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final ScriptManager.ScriptInfo script;

    public ScriptRefreshRunnable(MainActivity mainActivity, ScriptManager.ScriptInfo scriptInfo, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.script = scriptInfo;
    }

    @Override
    public final void run() {
        int i = this.kind;
        ScriptManager.ScriptInfo scriptInfo = this.script;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                mainActivity.uiHandler.post(new ScriptRefreshRunnable(mainActivity, scriptInfo, 1));
                return;
            default:
                // The script is updated before the refresh so the list shows the new data.
                mainActivity.scriptManager.incrementRunCount(scriptInfo.id);
                mainActivity.refreshList();
                return;
        }
    }
}
