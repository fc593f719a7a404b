package com.bratedex.app;

/**
 * One script as imported from a .rpkg: its new id, name and folder in the package and as stored,
 * and its source. Every field is null until assigned.
 */
public final class ImportedScript {
    public String id;
    public String packageName;
    public String packageFolder;
    public String storedName;
    public String storedFolder;
    public String source;
}
