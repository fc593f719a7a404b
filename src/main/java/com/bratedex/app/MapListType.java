package com.bratedex.app;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Shared generic Type constants for script, folder and schedule lists and for string-keyed maps.
 */
public abstract class MapListType {
    public static final Type scriptListType =
        c4.a_2.a(List.class, ScriptManager$ScriptInfo.class).b;
    public static final Type folderListType =
        c4.a_2.a(List.class, ScriptManager$FolderInfo.class).b;
    public static final Type scheduleListType =
        c4.a_2.a(List.class, ScheduleManager$ScheduleTask.class).b;
    public static final Type objectMapType =
        c4.a_2.a(Map.class, String.class, Object.class).b;
    public static final Type stringMapType =
        c4.a_2.a(Map.class, String.class, String.class).b;
    /**
     * Built from objectMapType, so it must stay declared after it for static initialization order.
     */
    public static final Type objectMapListType =
        c4.a_2.a(List.class, objectMapType).b;
}
