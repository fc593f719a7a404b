package com.bratedex.app;

import java.io.File;

/**
 * Plain mutable holder; fields keep Java defaults until assigned.
 */
public final class FileEntry {
    public File file;
    public String name;
    public String description;
    public boolean checked;
    public boolean enabled;
    public String detail;
    public int count;
    public int priority;
}
