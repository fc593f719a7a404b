package com.bratedex.app;

/**
 * Marks the screen that hosts a ScheduleAdapter; its row listeners cast it back to ScheduleActivity.
 */
public interface ScheduleListHost {
}
