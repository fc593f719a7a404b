package com.bratedex.app;

public final class PlaybackState {
    public boolean ready;

    public boolean enabled;
    public int count;

    public byte kind;
    /**
     * Only timestamp and cancelled are volatile, for cross-thread reads. The other fields carry no
     * such guarantee.
     */
    public volatile long timestamp;

    public volatile boolean cancelled;
}
