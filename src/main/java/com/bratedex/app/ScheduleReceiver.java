/*
 * Runs a scheduled task when its broadcast arrives. The SCHEDULE_TRIGGER action and a task_id
 * extra select an enabled task in ScheduleStore. For a member, the script runs through
 * DeviceService; for a non-member, a warning is logged at most once per day instead.
 * ScheduleStore.onTaskTriggered is called after each run attempt, and for skipped tasks other than
 * once tasks.
 */
package com.bratedex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 定时任务广播接收器 — 根据 {@code task_id} 找到对应任务，在 {@link DeviceService} 中执行脚本。
 */
public class ScheduleReceiver extends BroadcastReceiver {

    /** Read by DeferredTask's scheduled-run branch; carries no meaning. */
    public static final int REQUEST_CODE = 0;


    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, or a missing task_id, is ignored.
        if (!"com.bratedex.app.SCHEDULE_TRIGGER".equals(intent.getAction())) {
            return;
        }

        String taskId = intent.getStringExtra("task_id");
        if (taskId == null) {
            return;
        }

        // 查询任务
        ScheduleStore store = ScheduleStore.getInstance(context);
        ScheduleManager.ScheduleTask targetTask = null;
        for (ScheduleManager.ScheduleTask task : store.tasks) {
            if (task.id.equals(taskId)) {
                targetTask = task;
                break;
            }
        }

        // Unknown ids and disabled tasks are dropped without calling onTaskTriggered.
        if (targetTask == null || !targetTask.enabled) return;

        MembershipManager membership = MembershipManager.getInstance(context);

        // 会员有效：执行脚本
        if (membership.isMember()) {
            ScriptRepository scripts = ScriptRepository.getInstance(context);
            String source = scripts.readScriptSource(targetTask.scriptId);
            if (source.isEmpty()) {
                AppLogger.getInstance().logError("定时任务执行失败: 脚本内容为空 [" + targetTask.name + "]");
                // The trigger is still reported when the script is empty, just as after a run.
                store.onTaskTriggered(taskId);
                return;
            }
            DeviceService service = DeviceService.instance;
            // When no service is running, it is started as a foreground service and the run waits
            // 1000 ms on the main thread for the instance to appear; if it is still null then, the
            // script does not run, but the run count is incremented and the trigger is still
            // reported.
            if (service == null) {
                Intent serviceIntent = new Intent(context, DeviceService.class);
                ContextCompat.startForegroundService(context, serviceIntent);
                // Copied to a local because targetTask is reassigned in the loop above, so the
                // lambda cannot capture it.
                ScheduleManager.ScheduleTask scheduledTask = targetTask;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    scripts.incrementRunCount(scheduledTask.scriptId);
                    DeviceService svc = DeviceService.instance;
                    if (svc != null) {
                        svc.runScript(scheduledTask.scriptId, "[定时] " + scheduledTask.name, source, null);
                    }
                    store.onTaskTriggered(taskId);
                }, 1000);
            } else {
                scripts.incrementRunCount(targetTask.scriptId);
                service.runScript(targetTask.scriptId, "[定时] " + targetTask.name, source, null);
                store.onTaskTriggered(taskId);
            }
            return;
        }

        // 会员已过期：跳过任务执行，每天只提示一次
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        // yyyyMMdd with Locale.US gives ASCII digits, so the stored day compares equal across
        // locale changes; the first expired trigger on a new day logs, and later ones that day
        // stay silent.
        android.content.SharedPreferences prefs = context.getSharedPreferences("bratedex_settings", Context.MODE_PRIVATE);
        if (!today.equals(prefs.getString("schedule_paused_notice_day", ""))) {
            prefs.edit().putString("schedule_paused_notice_day", today).apply();
            AppLogger.getInstance().logWarning("会员已到期，定时任务已暂停（续费后自动恢复）");
        }
        // Once tasks are not reported while membership has lapsed; every other type is reported as
        // if it had run.
        if (targetTask.type != ScheduleManager.ScheduleTask.TYPE_ONCE) {
            store.onTaskTriggered(taskId);
        }
    }
}
