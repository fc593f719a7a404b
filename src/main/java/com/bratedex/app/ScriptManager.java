package com.bratedex.app;

/**
 * Home of the script store's data types (the store itself is ScriptRepository, "脚本管理器"). Their
 * field names are the keys of scripts/index.json and scripts/folders.json.
 */
public final class ScriptManager {

/**
 * Script metadata. New instances start enabled, with zero runs and an empty folder name.
 */
public static class ScriptInfo {
    public String id;
    public String name;
    public boolean enabled = true;
    public int runCount = 0;

    public String folder = "";

    public long createdAt;
}

/**
 * Plain data for a script folder: name, path and creation time.
 */
public static class FolderInfo {
    public String name;
    public String path;
    public long createdAt;
}
}
