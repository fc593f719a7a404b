/*
 * Shared switch handler whose three Object slots are cast differently per mode. Mode 0 validates a
 * schedule-row toggle, flips the matching stored task, schedules or cancels its alarm, saves,
 * re-sorts the adapter and finally resets the switch to rowTask.enabled with the listener
 * detached; mode 1 stores the region-limit option and runs two callbacks. Any other mode starts or
 * stops FloatingControlService, checking overlay permission first, and persists the choice.
 */
package com.bratedex.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.Toast;

import app.core.PaywallDialog;

import java.util.List;

// Mode 0 — toggle a schedule task enabled/disabled in the adapter.
// Mode 1 — screenshot analyzer option.
// Otherwise — floating control service toggle in settings.
public final class ToggleCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;

    public ToggleCheckListener(Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int l = mode;
        Object k = third;
        Object i = second;
        Object o = first;
        switch (l) {
            case 0: {
                ScheduleAdapter listAdapter = (ScheduleAdapter) o;
                ScheduleManager.ScheduleTask rowTask = (ScheduleManager.ScheduleTask) i;
                // Element 0 holds the listener to reattach after programmatic setChecked calls;
                // detaching first keeps those calls from re-entering this method.
                CompoundButton.OnCheckedChangeListener[] listenerRef = (CompoundButton.OnCheckedChangeListener[]) k;
                ScheduleListHost listHost = listAdapter.listener;
                if (listHost != null) {
                    ScheduleActivity host = (ScheduleActivity) listHost;
                    // The direction comes from the row's stored enabled flag, not from isChecked.
                    boolean isEnabling = !rowTask.enabled;
                    if (isEnabling) {  // 只在开启时检查任务是否已完成或已过期
                        // A type 0 task that is completed, or whose nextRunTime is now or earlier,
                        // is refused, e.g. a nextRunTime equal to the current millis counts as
                        // past.
                        if (rowTask.type == 0
                                && (rowTask.completed || rowTask.nextRunTime <= System.currentTimeMillis())) {
                            Toast.makeText(host,
                                    rowTask.completed ? "任务已完成，无法开启" : "执行时间已过，无法开启",
                                    Toast.LENGTH_SHORT).show();
                            buttonView.setOnCheckedChangeListener(null);
                            buttonView.setChecked(rowTask.enabled);
                            buttonView.setOnCheckedChangeListener(listenerRef[0]);
                            break;
                        }
                    }
                    // 免费版可「关闭」已启用任务（暂停），但不可「开启」。
                    if (!isEnabling || MembershipManager.getInstance(host).isMember()) {
                        ScheduleStore mgr = host.scheduleStore;
                        String tid = rowTask.id;
                        List<ScheduleManager.ScheduleTask> tasks = (List<ScheduleManager.ScheduleTask>) mgr.tasks;
                        // The stored task is found by id, and its own enabled flag decides the
                        // direction; if no id matches, nothing is changed or saved, but the
                        // adapter is still refreshed and the toast still shown.
                        for (ScheduleManager.ScheduleTask task : tasks) {
                            if (task.id.equals(tid)) {
                                if (task.enabled) {
                                    task.enabled = false;
                                    mgr.cancelAlarm(tid);
                                } else {
                                    if (task.type == 0
                                            && (task.completed || task.nextRunTime <= System.currentTimeMillis())) {
                                        // The expiry check repeats on the stored task; leaving
                                        // here skips saveTasks.
                                        break;
                                    }
                                    task.enabled = true;
                                    if (task.type == 3) {
                                        long now = System.currentTimeMillis();
                                        // Example: intervalMinutes 15 gives now + 15 * 60000 = now
                                        // + 900000 ms; the long constant makes the product long.
                                        task.nextRunTime = now + task.intervalMinutes * 60_000L;
                                    } else {
                                        task.nextRunTime = ScheduleStore.computeNextRunTime(task);
                                    }
                                    mgr.scheduleAlarm(task);
                                }
                                mgr.saveTasks();
                                break;
                            }
                        }
                        ScheduleAdapter adapter = host.scheduleAdapter;
                        adapter.tasks = host.scheduleStore.getSortedTasks();
                        adapter.notifyDataSetChanged();

                        // refresh expired banner after task state changes
                        host.updateExpiredBanner();
                        String status = isEnabling ? "已开启" : "已暂停";
                        Toast.makeText(host, rowTask.name + " " + status, Toast.LENGTH_SHORT).show();
                    } else {
                        PaywallDialog.showPaywall(host, "「定时任务」是会员功能",
                                "免费版可浏览定时任务，创建与启用需开通会员：");
                    }
                }
                // Every non-expired path in mode 0 ends here, forcing the switch back to
                // rowTask.enabled instead of leaving it at the tapped state.
                buttonView.setOnCheckedChangeListener(null);
                buttonView.setChecked(rowTask.enabled);
                buttonView.setOnCheckedChangeListener(listenerRef[0]);
                break;
            }
            case 1: {
                ScreenshotAnalyzerActivity activity = (ScreenshotAnalyzerActivity) o;
                Runnable n = (Runnable) i;
                Runnable e = (Runnable) k;
                // The flag is stored before either callback runs, and n always runs before e.
                activity.limitRegion = isChecked;
                n.run();
                e.run();
                break;
            }
            default: {
                SettingsActivity activity = (SettingsActivity) o;
                ToggleSwitch toggle = (ToggleSwitch) i;
                SharedPreferences prefs = (SharedPreferences) k;
                int NO_FLAG = SettingsActivity.DEFAULT_FLAG;
                if (isChecked) {
                    // Without overlay permission, the switch is turned off, the system permission
                    // screen is opened, and the early return skips saving the preference.
                    if (!Settings.canDrawOverlays(activity)) {
                        toggle.setChecked(false);
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + activity.getPackageName()));
                        Toast.makeText(activity, "请先授予悬浮窗权限", Toast.LENGTH_SHORT).show();
                        activity.startActivity(intent);
                        return;
                    } else {
                        activity.startService(new Intent(activity, FloatingControlService.class));
                    }
                } else {
                    activity.stopService(new Intent(activity, FloatingControlService.class));
                }
                // The preference is written only after the service has been started or stopped.
                prefs.edit().putBoolean("floating_enabled", isChecked).apply();
            }
        }
    }
}
