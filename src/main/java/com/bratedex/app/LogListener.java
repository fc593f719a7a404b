package com.bratedex.app;

/**
 * Receives each new log entry; a null entry means the log was cleared.
 */
public interface LogListener {
    void onLogEntryAdded(LogEntry entry);
}
