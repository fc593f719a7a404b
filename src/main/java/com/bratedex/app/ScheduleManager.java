package com.bratedex.app;

import java.util.List;

/**
 * Home of the schedule data type (the store itself is ScheduleStore).
 */
public final class ScheduleManager {

/**
 * 定时任务模型
 */
public static class ScheduleTask {

    // 唯一标识
    public String id;
    public String name;
    public String scriptId;
    public String scriptName;
    /**
     * One of the TYPE_* constants below.
     */
    public int type;
    public int hour;
    public int minute;
    public List<Integer> weekDays; // 每周触发的星期（Calendar.SUNDAY=1 .. SATURDAY=7）
    public int intervalMinutes; // 间隔分钟数
    public boolean enabled = true;
    /**
     * Epoch milliseconds of the next trigger. For once tasks it also holds the chosen date.
     */
    public long nextRunTime;
    public long createdAt;

    // 一次性任务完成后标记为 true
    public boolean completed = false;

    // 任务类型
    public static final int TYPE_ONCE = 0;
    public static final int TYPE_DAILY = 1;
    public static final int TYPE_WEEKLY = 2;
    public static final int TYPE_INTERVAL = 3;
}
}
