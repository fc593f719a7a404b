/*
 * One RecyclerView adapter serves two screens, chosen by mode. Mode 0 lists crash-log files from
 * CrashLogActivity.logs, and any other mode shows a LogPanel's text lines. In line mode the
 * adapter reads shared panel state (filteredLines, lineCache, filterActive and the fast scroller
 * offset). A line not yet cached is bound as empty text and requested through requestPage. The
 * source object is cast according to mode, so the two must match or a ClassCastException follows.
 */
package com.bratedex.app;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class LogListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * 0 for crash logs, anything else for log lines; every switch below casts source by this
     * value.
     */
    public int mode;
    public final Object source;

    public LogListAdapter(int mode, Object source) {
        this.mode = mode;
        this.source = source;
    }

    public LogListAdapter(CrashLogActivity crashLogActivity) {
        this(0, crashLogActivity);
    }

    public LogListAdapter(LogPanel logPanel) {
        this(1, logPanel);
    }

    @Override
    public final int getItemCount() {
        int mode = this.mode;
        Object viewer = this.source;
        switch (mode) {
            case 0:
                CrashLogActivity crashLogActivity = (CrashLogActivity) viewer;
                return crashLogActivity.logs.size();
            default:
                LogPanel logPanel = (LogPanel) viewer;
                int[] filteredLines = logPanel.filteredLines;
                // With no filter every line is a row, so the count is the panel's total line
                // count. With a filter it is the number of matching line indexes.
                return (filteredLines == null) ? logPanel.lineCount : filteredLines.length;
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder item, int pos) {
        int local;
        int mode = this.mode;
        Object viewer = this.source;
        switch (mode) {
            case 0:
                CrashLogViewHolder holder = (CrashLogViewHolder) item;
                CrashLogActivity crashLogActivity = (CrashLogActivity) viewer;
                FileInfo fileInfo = crashLogActivity.logs.get(pos);
                holder.timeText.setText(fileInfo.timeLabel);
                // An empty detail falls back to the file name.
                String rowLabel = fileInfo.detailLabel.isEmpty() ? fileInfo.name : fileInfo.detailLabel;
                holder.detailText.setText(rowLabel);
                holder.metaText.setText(fileInfo.sizeKb + " KB");
                ImageView iconView = holder.iconView;
                iconView.setImageResource(fileInfo.iconRes);
                iconView.setColorFilter(fileInfo.tintColor);
                View itemView = holder.itemView;
                itemView.setOnClickListener(new ClickListener(this, 1, fileInfo));
                itemView.setOnLongClickListener(new CrashLogLongClickListener(this, fileInfo, pos));
                break;
            default:
                LogLineHolder logHolder = (LogLineHolder) item;
                LogPanel logPanel = (LogPanel) viewer;
                // When the scroll offset estimate is stale, a re-estimate (LogViewerAction 2) is
                // queued on the main handler instead of running inside the bind.
                if (logPanel.offsetDirty) {
                    logPanel.mainHandler.post(new LogViewerAction(logPanel, 2));
                }
                int[] filteredLines = logPanel.filteredLines;
                if (filteredLines != null) {
                    local = filteredLines[pos];
                } else {
                    local = pos;
                }
                boolean filterActive = logPanel.filterActive;
                ConstrainedTextView contentView = logHolder.textView;
                // Filtered rows turn off horizontal scrolling so long lines wrap. Unfiltered rows
                // keep each line on one scrollable line.
                contentView.constrained = filterActive;
                contentView.setHorizontallyScrolling(!filterActive);
                String text = logPanel.lineCache.get(local);
                if (text != null) {
                    logHolder.lineIndex = local;
                    contentView.setText(text);
                } else {
                    // -1 marks a reused holder as showing no line, so it does not keep a previous
                    // row's index.
                    logHolder.lineIndex = -1;
                    contentView.setText("");
                    // The missing line is only requested here; loading happens elsewhere and the
                    // row stays blank until then.
                    logPanel.requestPage(local);
                }
                // Unfiltered rows are shifted left by the shared horizontal offset so all lines
                // pan together. Filtered rows stay at 0 because they wrap.
                contentView.setTranslationX(logPanel.filterActive ? 0f : -logPanel.fastScroller.offset);
                break;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup recyclerView, int viewType) {
        int mode = this.mode;
        switch (mode) {
            case 0:
                View itemView = LayoutInflater.from(recyclerView.getContext())
                        .inflate(R.layout.item_crash_log, recyclerView, false);
                CrashLogViewHolder holder = new CrashLogViewHolder(itemView);
                holder.iconView = itemView.findViewById(android.R.id.icon);
                holder.timeText = itemView.findViewById(R.id.tv_crash_time);
                holder.detailText = itemView.findViewById(R.id.tv_crash_detail);
                holder.metaText = itemView.findViewById(R.id.tv_crash_meta);
                return holder;
            default:
                LogPanel logPanel = (LogPanel) source;
                // Line rows are built in code: a clipping FrameLayout around one monospace,
                // selectable, wrap-content text view that may be wider than the row.
                FrameLayout container = new FrameLayout(logPanel.activity);
                container.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Clipping stops text shifted by translationX from drawing outside its row.
                container.setClipChildren(true);
                ConstrainedTextView text = new ConstrainedTextView(logPanel.activity);
                text.constrained = false;
                text.setTextColor(0xFFCCCCCC);
                text.setTextSize(12.0f);
                text.setTypeface(Typeface.MONOSPACE);
                text.setPadding(logPanel.dpToPx(8), 0, logPanel.dpToPx(12), 0);
                text.setIncludeFontPadding(false);
                text.setTextIsSelectable(true);
                container.addView(text, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // The tag lets code that holds only the container reach its text view.
                container.setTag(text);
                container.addOnLayoutChangeListener(new LayoutChangeListener(1, this));
                return new LogLineHolder(container, text);
        }
    }
}
