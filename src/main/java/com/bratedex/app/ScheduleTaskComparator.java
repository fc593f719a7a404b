package com.bratedex.app;

import java.util.Comparator;

/**
 * Orders schedule tasks for display. Both arguments must be ScheduleManager.ScheduleTask, or the
 * cast throws ClassCastException.
 */
public final class ScheduleTaskComparator implements Comparator {
    public final ScheduleStore scheduleManager;

    public ScheduleTaskComparator(ScheduleStore scheduleManager) {
        this.scheduleManager = scheduleManager;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        ScheduleManager.ScheduleTask scheduleTask = (ScheduleManager.ScheduleTask) obj;
        ScheduleManager.ScheduleTask scheduleTask2 = (ScheduleManager.ScheduleTask) obj2;
        boolean enabled = scheduleTask.enabled;
        // Enabled tasks always sort ahead of disabled ones, whatever their run times.
        if (enabled != scheduleTask2.enabled) {
            return enabled ? -1 : 1;
        }
        // Within the same enabled state, the earlier computed next run time comes first.
        return Long.compare(ScheduleStore.computeNextRunTime(scheduleTask), ScheduleStore.computeNextRunTime(scheduleTask2));
    }
}
