package com.bratedex.app;

/**
 * Mutable holder; no field is validated or given a default beyond Java's.
 */
public final class LogEntry {
    public long time;
    public long sequence;
    public String label;
    public String message;
}
