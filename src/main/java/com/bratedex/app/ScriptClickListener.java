/*
 * Start/stop click for one script row. A running script is stopped and the list refreshed.
 * Otherwise the source is read: when it calls screen capture and no MediaProjection exists, the
 * script is parked in scriptAwaitingCapture and the system capture prompt is launched instead of
 * running it.
 */
package com.bratedex.app;

import android.content.Context;
import android.media.projection.MediaProjectionManager;
import android.view.View;
import android.widget.Toast;

public final class ScriptClickListener implements View.OnClickListener {
    public final ScriptListAdapter adapter;
    public final boolean running;
    public final ScriptManager.ScriptInfo scriptInfo;

    public ScriptClickListener(ScriptListAdapter adapter, boolean running, ScriptManager.ScriptInfo scriptInfo) {
        this.adapter = adapter;
        this.running = running;
        this.scriptInfo = scriptInfo;
    }

    @Override
    public void onClick(View v) {
        if (running) {
            ScriptEngine.stopScript(scriptInfo.id);
            ((MainActivity) adapter.listener).refreshList();
        } else {
            // adapter.listener must be a MainActivity, or this cast throws.
            MainActivity activity = (MainActivity) adapter.listener;
            String script = activity.scriptManager.readScriptSource(scriptInfo.id);
            if (ScreenCapturer.containsScreenCall(script)
                    && ScreenCapturer.getInstance(activity).projection == null) {
                activity.scriptAwaitingCapture = scriptInfo;
                Toast.makeText(activity, "该脚本需要屏幕截图权限", Toast.LENGTH_SHORT).show();
                if (ScreenCapturer.getInstance(activity).projection != null) {
                    Toast.makeText(activity, "屏幕截图已授权", Toast.LENGTH_SHORT).show();
                    return;
                }
                MediaProjectionManager mgr = (MediaProjectionManager) activity
                        .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                // Nothing runs in this click; the script waits on the activity for the launcher's
                // result.
                activity.captureLauncher.launch(mgr.createScreenCaptureIntent());
            } else {
                activity.runScript(scriptInfo);
            }
        }
    }
}
