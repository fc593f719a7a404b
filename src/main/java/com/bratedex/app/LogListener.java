package com.bratedex.app;

/**
 * Receives the log entry the user picked.
 */
public interface LogListener {
    void onSelected(ScriptRecord2 entry);
}
