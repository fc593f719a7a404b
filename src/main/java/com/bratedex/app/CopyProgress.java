package com.bratedex.app;

public final class CopyProgress {
    public boolean truncated;

    public boolean wroteAny;
    public int newlines;

    public byte lastByte;
    /**
     * Only bytesCopied and cancelled are volatile, for cross-thread reads. The other fields carry no
     * such guarantee.
     */
    public volatile long bytesCopied;

    public volatile boolean cancelled;
}
