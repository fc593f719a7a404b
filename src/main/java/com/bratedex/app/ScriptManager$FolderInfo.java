package com.bratedex.app;

/**
 * Plain data for a script folder: name, path and creation time.
 */
public class ScriptManager$FolderInfo {
    public String name;
    public String path;
    public long createdAt;
}
