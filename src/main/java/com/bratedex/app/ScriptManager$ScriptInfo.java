package com.bratedex.app;

/**
 * Script metadata. New instances start enabled, with zero runs and an empty folder name.
 */
public class ScriptManager$ScriptInfo {
    public String id;
    public String name;
    public boolean enabled = true;
    public int runCount = 0;

    public String folder = "";

    public long createdAt;
}
