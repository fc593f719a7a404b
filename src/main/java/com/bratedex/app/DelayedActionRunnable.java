package com.bratedex.app;

/** Runs an action on a MainActivity. action=0: update check, 1: updateExportBar, 2: runSearch, default: runs the script that waited for capture consent. */
public final class DelayedActionRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;

    public DelayedActionRunnable(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity outer = activity;
        switch (action) {
            case 0: UpdateHelper.checkForUpdate(outer); break;
            case 1: outer.updateExportBar(); break;
            case 2: outer.runSearch(); break;
            // Any action other than 0 to 2 runs the script that waited for capture consent. It is
            // cleared afterwards so it is not run twice.
            default:
                outer.runScript(outer.scriptAwaitingCapture);
                outer.scriptAwaitingCapture = null;
        }
    }
}
