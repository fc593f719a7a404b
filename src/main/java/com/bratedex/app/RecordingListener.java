package com.bratedex.app;

/**
 * Reports how a recording ended: its file name, or an error text.
 */
public interface RecordingListener {
    void onRecordingComplete(String fileName);
    void onRecordingError(String error);
}
