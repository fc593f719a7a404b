/*
 * Reacts to view layout changes in two ways chosen by kind. Kind 0 makes its LogPanel refresh its
 * scroll state, horizontal range and horizontal offset, in that order. Other kinds watch a log row
 * and store its measured height per log line in the panel's scrollSamples, keeping sampleSum,
 * sampleBase and sampleCount current.
 */
package com.bratedex.app;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class LayoutChangeListener
implements View.OnLayoutChangeListener {
    public final int kind;
    public final Object target;

    @Override
    public final void onLayoutChange(View view, int newLeft, int newTop, int newRight, int newBottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Java matches case 0 even though default is listed first.
        switch (this.kind) {
            default:
                LogListAdapter adapter = (LogListAdapter) this.target;
                int newHeight = newBottom - newTop;
                int oldHeight = oldBottom - oldTop;
                if (newHeight != oldHeight) {
                    RecyclerView.ViewHolder holder;
                    LogPanel logPanel = (LogPanel) adapter.source;
                    RecyclerView recyclerView = logPanel.recyclerView;
                    if (recyclerView != null && (holder = recyclerView.getChildViewHolder(view)) instanceof LogLineHolder) {
                        int pos = holder.getAbsoluteAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            // When a filter is active, filteredLines maps the adapter position to
                            // the log line index. An out-of-range position gives -1 and is
                            // skipped.
                            int logIndex = logPanel.filteredLines == null ? pos : (pos >= 0 && pos < logPanel.filteredLines.length ? logPanel.filteredLines[pos] : -1);
                            if (logIndex >= 0 && logPanel.scrollSamples != null && logIndex >= 0 && logIndex < logPanel.scrollSamples.length && newHeight > 0 && newHeight <= 100000 && logPanel.scrollSamples[logIndex] != newHeight) {
                                // 记录该行的实测高度并累计到统计值中
                                int oldDisplayHeight = logPanel.scrollSamples[logIndex];
                                logPanel.scrollSamples[logIndex] = newHeight;
                                // A line that was measured before adds only the change, so
                                // sampleSum stays the total of the stored heights: 40 replaced by
                                // 60 adds 20.
                                if (oldDisplayHeight > 0) {
                                    logPanel.sampleSum += (long) (newHeight - oldDisplayHeight);
                                } else {
                                    // A first sample adds the full height, counts the line once
                                    // and adds the line's length to sampleBase. That length is at
                                    // least 1, and is 1 when no lengths are known.
                                    logPanel.sampleSum += (long) newHeight;
                                    logPanel.sampleBase = logPanel.sampleBase + (logPanel.lineLengths == null ? 1L : Math.max(1, logPanel.lineLengths[logIndex]));
                                    logPanel.sampleCount = logPanel.sampleCount + 1;
                                }
                            }
                        }
                    }
                }
                break;
            case 0:
                LogPanel panel = (LogPanel) this.target;
                panel.refreshScrollState();
                panel.updateHorizontalRange();
                panel.syncHorizontalOffset();
                break;
        }
    }

    public LayoutChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
