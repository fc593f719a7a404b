/*
 * Fills a LogPanel's line cache for positions start to end - 1 by calling ensureLineText for each
 * line not yet cached. Before every line it compares its token with the panel's requestSerial and
 * checks cancelled, so a newer request or a cancel stops it between lines, not in the middle of
 * one.
 */
package com.bratedex.app;

/**
 * 范围加载任务：为区间内尚未缓存的行调用 ensureLineText，
 * {@code requestSerial} 变化或面板已取消时立即停止。
 */
public final class RangeLoadTask implements Runnable {
    public final int mode;
    public final LogPanel loader;
    public final int start;
    public final int end;
    public final int token;
    public final int[] indices;

    public RangeLoadTask(LogPanel loader, int start, int end, int token, int[] indices, int mode) {
        this.mode = mode;
        this.loader = loader;
        this.start = start;
        this.end = end;
        this.token = token;
        this.indices = indices;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                LogPanel panel = loader;
                int start = this.start;
                int end = this.end;
                int token = this.token;
                int[] indices = this.indices;
                for (int i = start; i < end; i++) {
                    if (token != panel.requestSerial || panel.cancelled) return;
                    int sourceIndex = (indices == null) ? i : indices[i];
                    if (panel.lineCache.get(sourceIndex) == null) {
                        panel.ensureLineText(sourceIndex);
                    }
                }
                return;
            }
            default: {
                LogPanel panel = loader;
                int start = this.start;
                int end = this.end;
                int token = this.token;
                int[] indices = this.indices;
                for (int i = start; i < end; i++) {
                    if (token != panel.requestSerial || panel.cancelled) return;
                    int sourceIndex = (indices == null) ? i : indices[i];
                    if (panel.lineCache.get(sourceIndex) == null) {
                        panel.ensureLineText(sourceIndex);
                    }
                }
                return;
            }
        }
    }
}
