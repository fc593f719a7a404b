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
        switch (action) {
            case 0: UpdateHelper.checkForUpdate(activity); break;
            case 1: activity.updateExportBar(); break;
            case 2: activity.runSearch(); break;
            // Any action other than 0 to 2 runs the script that waited for capture consent. It is
            // cleared afterwards so it is not run twice.
            default:
                activity.runScript(activity.scriptAwaitingCapture);
                activity.scriptAwaitingCapture = null;
        }
    }
}
