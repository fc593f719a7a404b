/*
 * RecyclerView adapter that turns each ScheduleManager.ScheduleTask into a row with a name, a
 * Chinese description of the schedule type, a status line, an enable switch and an edit button.
 * The status depends on the enabled and completed flags, the next run time, and whether
 * MembershipManager reports an active membership. Toggling, editing and long-pressing are handed
 * to ToggleCheckListener, ClickListener kind 13 and LongClickListener kind 3, each given the bound
 * task. A null task list shows no rows.
 */
package com.bratedex.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class ScheduleAdapter extends RecyclerView.Adapter {
    public List<ScheduleManager.ScheduleTask> tasks;
    public final ScheduleListHost listener;

    public ScheduleAdapter(ArrayList tasks, ScheduleListHost listener) {
        this.tasks = tasks;
        this.listener = listener;
    }

    @Override
    public final int getItemCount() {
        List<ScheduleManager.ScheduleTask> list = this.tasks;
        return list != null ? list.size() : 0;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ScheduleViewHolder scheduleViewHolder = (ScheduleViewHolder) viewHolder;
        ScheduleManager.ScheduleTask task = tasks.get(position);

        // A name of the form "<text> - <script name>" is shown as just the script name, and the
        // status line then omits the script suffix. For example, name "Daily - Backup" with script
        // "Backup" shows "Backup".
        boolean nameSameAsScriptName = (task.scriptName != null && task.name.contains(" - ")
                && task.name.endsWith(task.scriptName));
        scheduleViewHolder.nameText.setText(nameSameAsScriptName ? task.scriptName : task.name);

        String typeStr;
        // Type 0 is one-off, 1 daily, 2 weekly and 3 fixed interval; any other value shows a
        // placeholder.
        switch (task.type) {
            case 0:
                typeStr = "单次 " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                        .format(new Date(task.nextRunTime));
                break;
            case 1:
                typeStr = String.format(Locale.getDefault(), "每天 %02d:%02d", task.hour, task.minute);
                break;
            case 2:
                String[] dayNames = new String[] { "日", "一", "二", "三", "四", "五", "六" };
                StringBuilder sbWeek = new StringBuilder("每周 ");
                if (task.weekDays != null) {
                    // Days are sorted on a copy so the task's own list keeps its order. Value 1
                    // maps to the first day name and 7 to the last, and out-of-range values show
                    // "?". For example, [4, 2] at 08:30 gives "每周 一,三 08:30".
                    List<Integer> weekDaysCopy = new ArrayList(task.weekDays);
                    Collections.sort(weekDaysCopy);
                    for (int i = 0; i < weekDaysCopy.size(); i++) {
                        if (i > 0) sbWeek.append(",");
                        int day = weekDaysCopy.get(i);
                        sbWeek.append((day >= 1 && day <= 7) ? dayNames[day - 1] : "?");
                    }
                }
                sbWeek.append(String.format(Locale.getDefault(), " %02d:%02d", task.hour, task.minute));
                typeStr = sbWeek.toString();
                break;
            case 3:
                // Under an hour shows minutes; otherwise it shows whole hours, or a compact
                // hours-and-minutes form. For example, 90 gives "每 1h30m" and 120 gives "每 2 小时".
                if (task.intervalMinutes < 60) {
                    typeStr = new StringBuilder("每 ").append(task.intervalMinutes).append(" 分钟").toString();
                } else {
                    int hours = task.intervalMinutes / 60;
                    int mins = task.intervalMinutes % 60;
                    typeStr = mins == 0 ? ("每 " + hours + " 小时")
                            : ("每 " + hours + "h" + mins + "m");
                }
                break;
            default:
                typeStr = "未知";
                break;
        }
        scheduleViewHolder.descText.setText(typeStr);

        // --- next run text ---
        String suffix = (nameSameAsScriptName || task.scriptName == null) ? ""
                : (" · " + task.scriptName);
        boolean isMember = MembershipManager.getInstance(scheduleViewHolder.itemView.getContext()).isMember();
        // Order matters. An enabled task first shows the expired-membership pause, then a future
        // next run, then completion, then a manual pause. An enabled, unfinished task whose next
        // run time has passed shows only the script name.
        if (task.enabled && !isMember) {
            scheduleViewHolder.nextRunText.setText("会员已到期 · 已暂停" + suffix);
        } else if (task.enabled && task.nextRunTime > System.currentTimeMillis()) {
            String nextRun = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
                    .format(new Date(task.nextRunTime));
            scheduleViewHolder.nextRunText.setText("下次 " + nextRun + suffix);
        } else if (task.completed) {
            scheduleViewHolder.nextRunText.setText("已执行完毕" + suffix);
        } else if (!task.enabled) {
            scheduleViewHolder.nextRunText.setText("已暂停" + suffix);
        } else {
            // substring(3) removes the three-character " · " prefix, leaving the bare script name
            // or an empty string.
            scheduleViewHolder.nextRunText.setText(suffix.isEmpty() ? "" : suffix.substring(3));
        }
        // --- end next run text ---

        ToggleSwitch ts = scheduleViewHolder.enableSwitch;
        // The old listener is detached before setChecked, so restoring a recycled row's state does
        // not fire a toggle for the task now bound.
        ts.setOnCheckedChangeListener(null);
        ts.setChecked(task.enabled);
        // the listener receives a holder array that points back to itself
        CompoundButton.OnCheckedChangeListener[] listeners = new CompoundButton.OnCheckedChangeListener[1];
        CompoundButton.OnCheckedChangeListener switchListener = new ToggleCheckListener(this, task, listeners, 0);
        listeners[0] = switchListener;
        ts.setOnCheckedChangeListener(switchListener);
        // Disabled tasks have their three text views dimmed to 40% opacity; the switch and edit
        // button are not dimmed.
        float alpha = task.enabled ? 1.0f : 0.4f;
        scheduleViewHolder.nameText.setAlpha(alpha);
        scheduleViewHolder.descText.setAlpha(alpha);
        scheduleViewHolder.nextRunText.setAlpha(alpha);
        scheduleViewHolder.editButton.setOnClickListener(new ClickListener(this, 13, task));
        scheduleViewHolder.itemView.setOnLongClickListener(new LongClickListener(this, 3, task));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_schedule, parent, false);
        ScheduleViewHolder scheduleViewHolder = new ScheduleViewHolder(itemView);
        scheduleViewHolder.nameText = itemView.findViewById(R.id.tv_schedule_name);
        scheduleViewHolder.descText = itemView.findViewById(R.id.tv_schedule_desc);
        scheduleViewHolder.nextRunText = itemView.findViewById(R.id.tv_next_run);
        scheduleViewHolder.enableSwitch = itemView.findViewById(R.id.switch_enabled);
        scheduleViewHolder.editButton = itemView.findViewById(R.id.btn_edit);
        return scheduleViewHolder;
    }
}
