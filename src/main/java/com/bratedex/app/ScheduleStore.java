/*
 * Keeps the schedule task list in one process-wide store, saves it as JSON in schedules.json and
 * arms AlarmManager alarms that broadcast to ScheduleReceiver. The constructor loads the file
 * once. computeNextRunTime works out a task's next time from its type. scheduleAlarm stores that
 * time, saves the list and sets the alarm, and onTaskTriggered moves a fired task forward and arms
 * it again. Methods that change a task call saveTasks, which rewrites the whole file from the
 * in-memory list. rescheduleAll re-arms every enabled task, but only for members.
 */
package com.bratedex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.reflect.TypeToken;

import util.LogUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 定时任务存储：schedules.json（Gson）与 AlarmManager 闹钟。
 */
public final class ScheduleStore {
    /**
     * Created lazily by getInstance, so the first caller's context decides where the file lives.
     */
    public static ScheduleStore instance;
    public Gson gson;
    public Context context;
    public File scheduleFile;
    public File storageDir;
    /**
     * Every method reads and changes this list in place; it is never null once the constructor
     * returns, because it falls back to an empty list.
     */
    public List<ScheduleManager.ScheduleTask> tasks;

    public ScheduleStore(Context context) {
        gson = new Gson();
        // The application context is kept, so the long-lived singleton does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        File extDir = this.context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, and internal
        // storage is used instead.
        this.storageDir = extDir != null ? extDir : this.context.getFilesDir();
        this.scheduleFile = new File(this.storageDir, "schedules.json");

        // A missing file leaves tasks null here, and the check below supplies an empty list.
        if (this.scheduleFile.exists()) {
            try (FileReader reader = new FileReader(this.scheduleFile)) {
                Gson codec = this.gson;
                Type type = MapListType.scheduleListType;
                this.tasks = (List) codec.fromJson(reader, TypeToken.get(type));
            } catch (Exception e) {
                // A read or parse error falls back to an empty list and logs the exception instead
                // of failing construction.
                if (this.tasks == null) {
                    this.tasks = new ArrayList<ScheduleManager.ScheduleTask>();
                }
                AppLogger log = AppLogger.getInstance();
                StringBuilder sb = new StringBuilder("定时任务数据读取异常: ");
                LogUtils.logException(e, sb, log);
            }
        }
        // Gson returns null for an empty document, so an empty file also gets a fresh list here.
        if (this.tasks == null) {
            this.tasks = new ArrayList<ScheduleManager.ScheduleTask>();
        }
    }

    /**
     * Synchronized, so two threads cannot build two stores over the same file; later calls ignore
     * their context argument.
     */
    public static synchronized ScheduleStore getInstance(Context context) {
        if (instance == null) {
            instance = new ScheduleStore(context);
        }
        return instance;
    }

    // Task types: 0 one-time, 1 daily, 2 on selected weekdays, 3 fixed interval in minutes.
    public static long computeNextRunTime(ScheduleManager.ScheduleTask task) {
        Calendar now = Calendar.getInstance();
        switch (task.type) {
            case 0:
                return task.nextRunTime > System.currentTimeMillis() ? task.nextRunTime : task.nextRunTime;
            case 1: {
                Calendar target = Calendar.getInstance();
                target.set(Calendar.HOUR_OF_DAY, task.hour);
                target.set(Calendar.MINUTE, task.minute);
                target.set(Calendar.SECOND, 0);
                target.set(Calendar.MILLISECOND, 0);
                // Example: at 14:30, a task set for 09:00 gives today 09:00, which is not after
                // now, so one day is added and the result is tomorrow 09:00. A time equal to now
                // also moves to tomorrow.
                if (target.getTimeInMillis() <= now.getTimeInMillis()) target.add(Calendar.DAY_OF_YEAR, 1);
                return target.getTimeInMillis();
            }
            case 2: {
                // With no weekdays chosen, the task runs tomorrow at its hour and minute.
                if (task.weekDays == null || task.weekDays.isEmpty()) {
                    Calendar next = Calendar.getInstance();
                    next.add(Calendar.DAY_OF_YEAR, 1);
                    next.set(Calendar.HOUR_OF_DAY, task.hour);
                    next.set(Calendar.MINUTE, task.minute);
                    next.set(Calendar.SECOND, 0);
                    next.set(Calendar.MILLISECOND, 0);
                    return next.getTimeInMillis();
                }
                Calendar check = Calendar.getInstance();
                check.set(Calendar.HOUR_OF_DAY, task.hour);
                check.set(Calendar.MINUTE, task.minute);
                check.set(Calendar.SECOND, 0);
                check.set(Calendar.MILLISECOND, 0);

                // Today counts only if the time is still ahead; then the following days.
                for (int i = 0; i < 8; i++) {
                    // weekDays holds Calendar.DAY_OF_WEEK values, where Sunday is 1. Eight passes
                    // cover today plus seven more days, so a weekday whose time has passed today
                    // is found again a week later. Example: on Monday at 10:00, a Monday-only task
                    // at 08:00 returns next Monday 08:00 at i = 7.
                    int dayOfWeek = check.get(Calendar.DAY_OF_WEEK);
                    if ((i > 0 || check.getTimeInMillis() > now.getTimeInMillis()) && task.weekDays.contains(dayOfWeek)) {
                        return check.getTimeInMillis();
                    }
                    check.add(Calendar.DAY_OF_YEAR, 1);
                }
                // Reached only when no entry of weekDays equals any DAY_OF_WEEK value; the task is
                // then put a week ahead at its time.
                Calendar fallback = Calendar.getInstance();
                fallback.add(Calendar.DAY_OF_YEAR, 7);
                fallback.set(Calendar.HOUR_OF_DAY, task.hour);
                fallback.set(Calendar.MINUTE, task.minute);
                fallback.set(Calendar.SECOND, 0);
                fallback.set(Calendar.MILLISECOND, 0);
                return fallback.getTimeInMillis();
            }
            case 3: {
                // An interval of zero or less yields 0, which scheduleAlarm sees as a time already
                // passed.
                if (task.intervalMinutes <= 0) return 0;
                if (task.nextRunTime > System.currentTimeMillis()) return task.nextRunTime;
                // Example: a 30-minute task whose stored time has passed gets now plus 30 × 60000
                // = 1,800,000 ms. The long literal keeps the product in long arithmetic.
                return System.currentTimeMillis() + task.intervalMinutes * 60000L;
            }
            default:
                return 0;
        }
    }

    public final void scheduleAlarm(ScheduleManager.ScheduleTask task) {
        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        // Without the alarm service nothing is scheduled, and nextRunTime is left as it was.
        if (alarmManager == null) return;

        long triggerAt = computeNextRunTime(task);
        // A time that is not in the future is dropped for every type except 3, so a one-time task
        // whose moment has passed gets no alarm. An interval task is pushed one interval from now
        // instead.
        if (triggerAt <= System.currentTimeMillis()) {
            if (task.type == 3) {
                triggerAt = System.currentTimeMillis() + task.intervalMinutes * 60000L;
            } else {
                return;
            }
        }

        // The time is stored and saved before the alarm is set, so the file holds the time the
        // alarm will fire at.
        task.nextRunTime = triggerAt;
        saveTasks();

        Intent intent = new Intent(this.context, ScheduleReceiver.class);
        intent.setAction("com.bratedex.app.SCHEDULE_TRIGGER");
        intent.putExtra("task_id", task.id);
        // The request code comes from the task id. cancelAlarm builds the same action, target and
        // request code, so its PendingIntent matches this one; extras play no part in that match.
        int reqCode = task.id.hashCode();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, reqCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        try {
            // setExactAndAllowWhileIdle throws SecurityException when the app may not set exact
            // alarms, and an inexact alarm for the same time is set instead.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
            AppLogger.getInstance().logInMemory("定时任务已调度: " + task.name + " @ "
                    + new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(triggerAt)));
        } catch (SecurityException e) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
            AppLogger.getInstance().logInMemory("定时任务已调度(非精确): " + task.name);
        }
    }

    /**
     * Cancels the alarm that scheduleAlarm armed for this id; the task list and the file are left
     * unchanged.
     */
    public final void cancelAlarm(String taskId) {
        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        Intent intent = new Intent(this.context, ScheduleReceiver.class);
        intent.setAction("com.bratedex.app.SCHEDULE_TRIGGER");
        intent.putExtra("task_id", taskId);
        int reqCode = taskId.hashCode();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, reqCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
    }

    public final void rescheduleAll() {
        // Without membership nothing is re-armed and nothing is saved; alarms already set stay as
        // they are.
        if (!MembershipManager.getInstance((Context) this.context).isMember()) return;
        long now = System.currentTimeMillis();
        for (ScheduleManager.ScheduleTask task : this.tasks) {
            // Disabled tasks are skipped here and keep any alarm they already had.
            if (task.enabled) {
                // A stale interval task restarts one interval from now rather than firing at once.
                if (task.type == 3 && task.nextRunTime < now) {
                    task.nextRunTime = now + task.intervalMinutes * 60000L;
                }
                scheduleAlarm(task);
            }
        }
        saveTasks();
    }

    /**
     * Called when an alarm fires. An unknown id or a disabled task is ignored, so an alarm that
     * fires after the task was switched off changes nothing.
     */
    public final void onTaskTriggered(String taskId) {
        ScheduleManager.ScheduleTask found = null;
        for (ScheduleManager.ScheduleTask t : this.tasks) {
            if (t.id.equals(taskId)) {
                found = t;
                break;
            }
        }
        if (found == null || !found.enabled) return;

        // A one-time task ends after one run: it is disabled, marked completed and saved, and gets
        // no further alarm.
        if (found.type == 0) {
            found.enabled = false;
            found.completed = true;
            saveTasks();
            return;
        }

        if (found.type == 3) {
            long now = System.currentTimeMillis();
            // Example: with a 30-minute interval, a stored time of 10:00 and a trigger at 10:01,
            // the base is 10:01 because the stored time has passed, so the next run is 10:31. A
            // stored time still ahead is used as the base instead.
            long base = found.nextRunTime > 0 ? found.nextRunTime : now;
            if (base <= now) base = now;
            found.nextRunTime = base + found.intervalMinutes * 60000L;
        } else {
            // Daily and weekday tasks get their next time here. scheduleAlarm below computes it
            // again and keeps it, since it lies ahead.
            found.nextRunTime = computeNextRunTime(found);
        }
        saveTasks();
        scheduleAlarm(found);
    }

    /**
     * Overwrites schedules.json with the whole list. Any error, including an IOException wrapped
     * in JsonIOException, is caught and only printed, so callers get no sign that saving failed.
     */
    public final void saveTasks() {
        try (FileWriter writer = new FileWriter(this.scheduleFile)) {
            Gson codec = this.gson;
            Object val = this.tasks;
            if (val != null) {
                Class cls = val.getClass();
                try {
                    codec.toJson(val, cls, codec.newJsonWriter(writer));
                } catch (IOException e) {
                    throw new JsonIOException(e);
                }
            } else {
                try {
                    codec.toJson(JsonNull.INSTANCE, codec.newJsonWriter(writer));
                } catch (IOException e) {
                    throw new JsonIOException(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a sorted copy, so the stored list keeps its order; the ordering comes from
     * ScheduleTaskComparator, which is given this store.
     */
    public final ArrayList<ScheduleManager.ScheduleTask> getSortedTasks() {
        ArrayList<ScheduleManager.ScheduleTask> sorted = new ArrayList<>(this.tasks);
        sorted.sort(new ScheduleTaskComparator(this));
        return sorted;
    }
}

