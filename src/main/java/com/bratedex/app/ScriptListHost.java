package com.bratedex.app;

/**
 * Marks the screen that hosts a ScriptListAdapter; its row listeners cast it back to MainActivity.
 */
public interface ScriptListHost { }
