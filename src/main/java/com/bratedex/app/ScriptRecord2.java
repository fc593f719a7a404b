package com.bratedex.app;

/**
 * Mutable holder; no field is validated or given a default beyond Java's.
 */
public final class ScriptRecord2 {
    public long startTime;
    public long endTime;
    public String label;
    public String value;
}
