/*
 * Runs when a script ends: it logs the elapsed time, posts a follow-up task, drops the engine,
 * refreshes the notification and then runs the optional callback.
 */
package com.bratedex.app;

public final class ScriptFinishRunnable implements Runnable {

    public final DeviceService service;
    public final long startTime;
    public final String scriptName;
    public final String scriptId;
    public final ScriptEngine engine;
    public final Runnable callback;

    public ScriptFinishRunnable(DeviceService service, long startTime, String scriptName,
                                 String scriptId, ScriptEngine engine, Runnable callback) {
        this.service = service;
        this.startTime = startTime;
        this.scriptName = scriptName;
        this.scriptId = scriptId;
        this.engine = engine;
        this.callback = callback;
    }

    @Override
    public void run() {
        long elapsed = System.currentTimeMillis() - startTime;
        // Times under a second are shown in ms, otherwise in seconds to one decimal: 850 gives
        // 850ms and 2345 gives 2.3s.
        String elapsedStr = elapsed < 1000 ? elapsed + "ms" : String.format("%.1fs", elapsed / 1000.0);
        AppLogger.getInstance().logInfo("脚本已结束: " + scriptName + " (耗时 " + elapsedStr + ")");
        service.handler.post(new BackgroundTaskRunnable(4, scriptName));
        // The two-argument remove deletes the entry only while it still maps to this engine, so a
        // newer engine under the same id is kept.
        service.engines.remove(scriptId, engine);
        service.refreshNotificationStatus();
        if (callback != null)
            callback.run();
    }
}
