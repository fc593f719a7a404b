/*
 * Stops running scripts on broadcast: STOP_ALL stops every script through ScriptEngine, logs and
 * shows a toast, while STOP_SCRIPT stops the one named by its script_id extra and only logs. A
 * missing script_id or any other action does nothing.
 */
package com.bratedex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * 脚本广播接收器 — 停止全部或单个脚本
 */
public class ScriptReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.bratedex.app.STOP_ALL".equals(action)) {
            ScriptEngine.stopAll();
            AppLogger.getInstance().logWarning("已停止全部脚本");
            Toast.makeText(context, "已停止全部脚本", Toast.LENGTH_SHORT).show();
        } else if ("com.bratedex.app.STOP_SCRIPT".equals(action)) {
            String scriptId = intent.getStringExtra("script_id");
            if (scriptId != null) {
                ScriptEngine.stopScript(scriptId);
                AppLogger.getInstance().logWarning("已停止脚本: " + scriptId);
            }
        }
    }
}
