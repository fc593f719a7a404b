/*
 * Process-wide logger that keeps the newest 500 entries in memory for display and, on the info,
 * warning and error paths, also appends a full text line to a log file. Each entry gets a
 * timestamp and a running sequence number, is queued under the entries monitor, and is handed to
 * registered listeners on the main thread through a Handler post. The target file is the calling
 * thread's currentFile if set, otherwise the shared logFile. Each thread keeps its own buffered
 * writer, reopened when its target changes and released only by closeWriters called on that same
 * thread.
 */
package com.bratedex.app;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class AppLogger {

    /**
     * Created lazily by getInstance; the synchronized factory keeps two threads from each building
     * an instance.
     */
    public static AppLogger instance;
    // volatile: read without synchronization on the logging path
    public volatile File logFile;

    // In-memory ring buffer, guarded by its own monitor
    public final ArrayDeque<LogEntry> entries = new ArrayDeque<>(MAX_ENTRIES);
    /**
     * Guarded by synchronizing on the list itself, both when registering and while dispatching on
     * the main thread.
     */
    public final ArrayList<LogListener> listeners = new ArrayList<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final ConcurrentHashMap logFiles = new ConcurrentHashMap<>();
    // Per-thread override of the target log file
    public final ThreadLocal<File> currentFile = new ThreadLocal<>();

    // Per-thread writer, kept open until the target file changes
    public final ThreadLocal<BufferedWriter> writerLocal = new ThreadLocal<>();
    /**
     * Records which file the writer in writerLocal is open on, so writeEntry can tell when the
     * target has changed.
     */
    public final ThreadLocal<File> fileLocal = new ThreadLocal<>();

    /**
     * Shared by logInMemory and writeEntry, so numbers stay unique and increasing across both
     * paths and all threads.
     */
    public final AtomicLong sequence = new AtomicLong();

    // HH:mm:ss in the default time zone (raw offset, no DST)
    public static String formatTimestamp(long millis) {
        long totalSeconds = millis / 1000;
        // Worked example: 23:00 UTC gives 82800 s into the day; with a UTC+8 raw offset of 28800 s
        // the sum is 111600, and 111600 % 86400 = 25200, which formats as 07:00:00.
        long localSeconds = (totalSeconds % 86400 + TimeZone.getDefault().getRawOffset() / 1000) % 86400;
        // A negative offset can push the sum below zero, e.g. 3600 - 18000 = -14400, and Java's %
        // keeps the sign; adding 86400 gives 72000, i.e. 20:00:00.
        if (localSeconds < 0) localSeconds += 86400;
        int h = (int) (localSeconds / 3600);
        int m = (int) ((localSeconds % 3600) / 60);
        int s = (int) (localSeconds % 60);
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
    }

    private static final int MAX_ENTRIES = 500;

    // 内存列表中单条日志的最大长度；日志文件中写入完整内容。
    private static final int MAX_LOG_ENTRY_CHARS = 2000;

    /**
     * Null becomes an empty string; a 2500-character message keeps its first 2000 characters plus
     * a suffix that reports the length 2500.
     */
    public static String truncate(String s) {
        if (s == null) return "";
        if (s.length() <= MAX_LOG_ENTRY_CHARS) return s;
        return s.substring(0, MAX_LOG_ENTRY_CHARS)
                + "…[日志过长，共 " + s.length() + " 字符，已截断，完整内容见日志文件]";
    }

    public static synchronized AppLogger getInstance() {
        if (instance == null) {
            instance = new AppLogger();
        }
        return instance;
    }

    public final void addListener(LogListener listener) {
        synchronized (listeners) {
            // Removing before adding means a listener registered twice is called only once and
            // moves to the end of the dispatch order.
            listeners.remove(listener);
            listeners.add(listener);
        }
    }

    public final void removeListener(LogListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /** Snapshot of entries. Safe for multi-thread use. */
    public final ArrayList<LogEntry> getEntries() {
        synchronized (entries) {
            // Copying under the lock lets callers iterate the result without holding the monitor
            // or racing with writers.
            return new ArrayList<>(entries);
        }
    }

    /** Adds an info entry to memory only, without writing the log file. */
    public final void logInMemory(String message) {
        LogEntry entry = new LogEntry();
        entry.time = System.currentTimeMillis();
        // sequence is a running number starting at 1, not a time.
        entry.sequence = sequence.incrementAndGet();
        entry.label = "ℹ️";
        entry.message = truncate(message);
        synchronized (entries) {
            entries.addLast(entry);
            // When the 501st entry arrives, the oldest one is dropped, so the deque never holds
            // more than 500.
            if (entries.size() > MAX_ENTRIES) entries.removeFirst();
        }
        // Listeners run later on the main thread, so by the time they receive this entry, newer
        // entries may already be in the deque.
        mainHandler.post(() -> {
            synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) listeners.get(i).onLogEntryAdded(entry);
            }
        });
    }

    public final void logError(String message) {
        writeEntry("❌", message);
    }

    public final void logInfo(String message) {
        writeEntry("ℹ️", message);
    }

    public final void logWarning(String message) {
        writeEntry("⚠️", message);
    }

    /** Adds an entry to memory and appends it to the current log file. */
    public final void writeEntry(String type, String message) {
        LogEntry entry = new LogEntry();
        entry.time = System.currentTimeMillis();
        entry.sequence = sequence.incrementAndGet();
        entry.label = type;
        entry.message = truncate(message);
        synchronized (entries) {
            entries.addLast(entry);
            if (entries.size() > MAX_ENTRIES) entries.removeFirst();
        }
        mainHandler.post(() -> {
            synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) listeners.get(i).onLogEntryAdded(entry);
            }
        });
        // File persistence — buffered writer
        long ts = entry.time;
        File f = currentFile.get();
        // A thread-local target takes priority; with neither set, the entry exists only in memory.
        if (f == null) f = logFile;
        if (f == null) return;
        try {
            BufferedWriter w = writerLocal.get();
            // Reopen the writer when the target file changes
            File wf = fileLocal.get();
            // A writer is also opened when this thread has none yet; the old one is closed first,
            // and append mode preserves what the file already holds.
            if (w == null || wf == null || !wf.equals(f)) {
                if (w != null) try { w.close(); } catch (Exception ignored) {}
                w = new BufferedWriter(new FileWriter(f, /* append= */ true), 4096);
                writerLocal.set(w);
                fileLocal.set(f);
            }
            w.write("[");
            w.write(formatTimestamp(ts));
            w.write("] ");
            w.write(type);
            w.write(" ");
            // The file receives the full message, not the truncated copy kept in memory.
            w.write(message == null ? "" : message);
            w.newLine();
            // Flushing after every line puts each entry in the file at once; any write failure is
            // swallowed, so that line is simply not persisted.
            w.flush();
        } catch (Exception ignored) {}
    }

    /** Flushes and closes this thread's writer. */
    public final void closeWriters() {
        try {
            BufferedWriter w = writerLocal.get();
            if (w != null) { w.flush(); w.close(); }
        } catch (Exception ignored) {}
        // Clearing both thread-locals makes the next writeEntry on this thread open a fresh
        // writer.
        writerLocal.remove();
        fileLocal.remove();
    }

    public final void clearEntries() {
        synchronized (entries) {
            entries.clear();
        }
        mainHandler.post(() -> {
            synchronized (listeners) {
                // A null entry tells listeners that the list was cleared rather than extended.
                for (int i = 0; i < listeners.size(); i++) listeners.get(i).onLogEntryAdded(null);
            }
        });
    }
}
