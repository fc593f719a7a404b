/*
 * Orders schedule tasks with enabled ones first, then by ascending next run time from
 * ScheduleStore.computeNextRunTime, so an enabled task due later still comes before a disabled
 * task due sooner.
 */
package com.bratedex.app;

import java.util.Comparator;

public final class ScheduleTaskComparator implements Comparator {
    public final ScheduleStore scheduleManager;

    public ScheduleTaskComparator(ScheduleStore scheduleManager) {
        this.scheduleManager = scheduleManager;
    }

    @Override
    public final int compare(Object first, Object second) {
        // Both arguments must be ScheduleManager.ScheduleTask; anything else throws
        // ClassCastException.
        ScheduleManager.ScheduleTask firstTask = (ScheduleManager.ScheduleTask) first;
        ScheduleManager.ScheduleTask secondTask = (ScheduleManager.ScheduleTask) second;
        boolean enabled = firstTask.enabled;
        if (enabled != secondTask.enabled) {
            return enabled ? -1 : 1;
        }
        return Long.compare(ScheduleStore.computeNextRunTime(firstTask), ScheduleStore.computeNextRunTime(secondTask));
    }
}
