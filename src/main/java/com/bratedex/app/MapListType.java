/*
 * Holds Gson Type objects for generic lists and maps, so JSON can be read back with the right
 * element types, which a plain Class cannot carry after type erasure. Each is built once, when the
 * class loads.
 */
package com.bratedex.app;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public abstract class MapListType {
    public static final Type scriptListType =
        com.google.gson.reflect.TypeToken.getParameterized(List.class, ScriptManager.ScriptInfo.class).getType();
    public static final Type folderListType =
        com.google.gson.reflect.TypeToken.getParameterized(List.class, ScriptManager.FolderInfo.class).getType();
    public static final Type scheduleListType =
        com.google.gson.reflect.TypeToken.getParameterized(List.class, ScheduleManager.ScheduleTask.class).getType();
    public static final Type objectMapType =
        com.google.gson.reflect.TypeToken.getParameterized(Map.class, String.class, Object.class).getType();
    public static final Type stringMapType =
        com.google.gson.reflect.TypeToken.getParameterized(Map.class, String.class, String.class).getType();
    /**
     * Built from objectMapType, so it must stay declared after that field: static fields
     * initialise in text order, and an earlier position would see null.
     */
    public static final Type objectMapListType =
        com.google.gson.reflect.TypeToken.getParameterized(List.class, objectMapType).getType();
}
