/*
 * Validates the schedule dialog's inputs and writes a new or edited task into the activity's
 * schedule store. Non-members get a paywall and nothing is saved. Each validation failure shows a
 * toast and returns with the dialog still open; only a saved task reaches the list refresh and
 * dismiss at the end. The int arrays are single-element holders read at index 0, so their values
 * are taken at click time rather than at construction.
 */
package com.bratedex.app;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import app.core.PaywallDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 定时任务弹窗的保存按钮：校验输入后新建或更新任务，并刷新列表。
 */
public final class ScheduleSaveListener implements View.OnClickListener {
    public final ScheduleActivity activity;
    public final EditText nameInput;
    public final int[] scriptIndex;
    public final List scripts;
    public final boolean editing;
    public final ScheduleManager.ScheduleTask task;
    public final RadioGroup typeGroup;
    public final Calendar calendar;
    public final int[] hours;
    public final int[] minutes;
    public final CheckBox[] weekBoxes;
    /**
     * Parallel to weekBoxes: the value at index i is stored when box i is checked.
     */
    public final int[] weekValues;
    public final EditText intervalInput;
    public final Dialog dialog;

    public ScheduleSaveListener(ScheduleActivity activity, EditText nameInput, int[] scriptIndex, ArrayList scripts, boolean editing,
                                ScheduleManager.ScheduleTask task, RadioGroup typeGroup, Calendar calendar, int[] hours, int[] minutes,
                                CheckBox[] weekBoxes, int[] weekValues, EditText intervalInput, Dialog dialog) {
        this.activity = activity;
        this.nameInput = nameInput;
        this.scriptIndex = scriptIndex;
        this.scripts = scripts;
        this.editing = editing;
        this.task = task;
        this.typeGroup = typeGroup;
        this.calendar = calendar;
        this.hours = hours;
        this.minutes = minutes;
        this.weekBoxes = weekBoxes;
        this.weekValues = weekValues;
        this.intervalInput = intervalInput;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        ScheduleActivity activity = this.activity;
        if (!MembershipManager.getInstance(activity).isMember()) {
            PaywallDialog.showPaywall(activity, "「定时任务」是会员功能", "免费版可浏览定时任务，创建与启用需开通会员：");
            return;
        }
        String name = this.nameInput.getText().toString().trim();
        int si = this.scriptIndex[0];
        // A negative index means no script was selected.
        if (si < 0) {
            Toast.makeText(activity, "请选择关联脚本", Toast.LENGTH_SHORT).show();
            return;
        }
        ScriptManager.ScriptInfo script = (ScriptManager.ScriptInfo) this.scripts.get(si);
        // Editing mutates the task passed in, keeping its id; enabled is forced on in both modes.
        ScheduleManager.ScheduleTask task = this.editing ? this.task : new ScheduleManager.ScheduleTask();
        task.scriptId = script.id;
        task.scriptName = script.name;
        task.enabled = true;
        int checked = this.typeGroup.getCheckedRadioButtonId();
        Calendar cal = this.calendar;
        int[] hs = this.hours;
        int[] ms = this.minutes;
        // 任务类型：0 单次，1 每天，2 每周，3 间隔
        if (checked == R.id.rb_once) {
            task.type = 0;
            // The time is set on a clone so the shared calendar is not modified; seconds are
            // zeroed and the result must be later than now.
            Calendar target = (Calendar) cal.clone();
            target.set(Calendar.HOUR_OF_DAY, hs[0]);
            target.set(Calendar.MINUTE, ms[0]);
            target.set(Calendar.SECOND, 0);
            if (target.getTimeInMillis() <= System.currentTimeMillis()) {
                Toast.makeText(activity, "执行时间已过，请选择未来的时间", Toast.LENGTH_SHORT).show();
                return;
            }
            task.nextRunTime = target.getTimeInMillis();
            task.hour = hs[0];
            task.minute = ms[0];
        } else if (checked == R.id.rb_daily) {
            task.type = 1;
            task.hour = hs[0];
            task.minute = ms[0];
        } else if (checked == R.id.rb_weekly) {
            task.type = 2;
            task.hour = hs[0];
            task.minute = ms[0];
            // Days are collected in checkbox order; a weekly task with none checked is rejected.
            task.weekDays = new ArrayList<>();
            int i = 0;
            while (i < this.weekBoxes.length) {
                if (this.weekBoxes[i].isChecked()) {
                    task.weekDays.add(this.weekValues[i]);
                }
                i++;
            }
            if (task.weekDays.isEmpty()) {
                Toast.makeText(activity, "请至少选择一天", Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (checked == R.id.rb_interval) {
            task.type = 3;
            String inputStr = this.intervalInput.getText().toString().trim();
            int interval = 0;
            try {
                // Unparsable text leaves interval at 0, so input like "abc" is rejected along with
                // zero and negative numbers.
                interval = Integer.parseInt(inputStr);
            } catch (NumberFormatException ignored) {
            }
            if (interval <= 0) {
                Toast.makeText(activity, "请输入有效间隔（正整数）", Toast.LENGTH_SHORT).show();
                return;
            }
            task.intervalMinutes = interval;
        }
        // A blank name is generated from the type, time and script name, such as "每天 08:30 - name"
        // for a daily task; one-time names use the calendar's month and day, with the zero-based
        // month shifted up by one.
        if (name.isEmpty()) {
            name = script.name;
            String timeStr = String.format(Locale.getDefault(), "%02d:%02d", task.hour, task.minute);
            int type = task.type;
            if (type == 0) {
                name = String.format(Locale.getDefault(), "%02d-%02d", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)) + " " + timeStr + " - " + name;
            } else if (type == 1) {
                name = "每天 " + timeStr + " - " + name;
            } else if (type == 2) {
                String[] dayNames = {"日", "一", "二", "三", "四", "五", "六"};
                int[] dayValues = {Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY,
                        Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY};
                StringBuilder sb = new StringBuilder("每周 ");
                if (task.weekDays != null) {
                    for (int i = 0; i < dayValues.length; i++) {
                        if (task.weekDays.contains(dayValues[i])) {
                            // The prefix is three characters long, so a greater length means a day
                            // is already present and a slash is needed. Days are listed Sunday
                            // first whatever order they were checked in: checking Wednesday and
                            // then Monday gives Monday's label, a slash, then Wednesday's.
                            if (sb.length() > 3) {
                                sb.append("/");
                            }
                            sb.append(dayNames[i]);
                        }
                    }
                }
                name = sb.append(" ").append(timeStr).append(" - ").append(name).toString();
            } else if (type == 3) {
                name = "每" + task.intervalMinutes + "分钟 - " + name;
            }
        }
        task.name = name;
        if (this.editing) {
            ScheduleStore store = activity.scheduleStore;
            // The stored task with the same id is replaced in place: its old alarm is cancelled
            // first, then the list is saved and a new alarm is scheduled.
            for (int i = 0; i < store.tasks.size(); i++) {
                if (store.tasks.get(i).id.equals(task.id)) {
                    store.cancelAlarm(task.id);
                    store.tasks.set(i, task);
                    store.saveTasks();
                    if (task.enabled) {
                        store.scheduleAlarm(task);
                    }
                    break;
                }
            }
            Toast.makeText(activity, "已更新: " + task.name, Toast.LENGTH_SHORT).show();
        } else {
            ScheduleStore store = activity.scheduleStore;
            String id = task.id;
            // A new task gets a random UUID only when it has no id, and its creation time is
            // stamped before it is appended, saved and scheduled.
            if (id == null || id.isEmpty()) {
                task.id = UUID.randomUUID().toString();
            }
            task.createdAt = System.currentTimeMillis();
            store.tasks.add(task);
            store.saveTasks();
            if (task.enabled) {
                store.scheduleAlarm(task);
            }
            Toast.makeText(activity, "已创建: " + task.name, Toast.LENGTH_SHORT).show();
        }
        // After either save path the adapter gets a freshly sorted list from the store, then the
        // empty-state view and the expired banner are updated.
        ScheduleAdapter adapter = activity.scheduleAdapter;
        adapter.tasks = activity.scheduleStore.getSortedTasks();
        adapter.notifyDataSetChanged();

        activity.updateEmptyState();
        activity.updateExpiredBanner();
        this.dialog.dismiss();
    }
}
