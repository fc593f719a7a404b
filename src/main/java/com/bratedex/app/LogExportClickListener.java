/*
 * Handles the log panel's cancel, share and export buttons by reading and updating LogPanel's
 * shared state: the line index (lineStarts, lineLengths, filteredLines), the exporting flag and
 * the exportState progress object. Sharing with an active filter builds an ExportSummary and hands
 * the selected line indices to a LogExportTask on the panel's background executor, while exporting
 * defers to startExport. A null filteredLines is treated as the whole log, whereas an empty array
 * means the filter matched nothing and only a toast is shown.
 */
package com.bratedex.app;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

/**
 * kind 0 cancels a running filtered export, 1 shares the log (whole or filtered), and any other
 * value starts an export through startExport.
 */
public final class LogExportClickListener implements View.OnClickListener {
    public final int kind;
    public final LogPanel panel;

    public LogExportClickListener(LogPanel panel, int kind) { this.kind = kind; this.panel = panel; }

    @Override
    public final void onClick(View v) {
        int kind = this.kind;
        LogPanel panel = this.panel;
        long[] lineStarts = null;
        Activity screen = null;
        switch (kind) {
            case 0: {
                // Acts only while an export is running. Cancelling only sets a flag that the task
                // has to notice; exporting and exportState stay as they are.
                if (panel.exporting && panel.exportState != null) {
                    panel.exportState.cancelled = true;
                    // 立即隐藏进度提示并给出反馈
                    panel.hideHint();
                    Toast.makeText(panel.activity, "已取消生成", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 1: {
                File logFile = panel.logFile;
                Activity activity = panel.activity;
                if (logFile != null && logFile.exists()) {
                    // With a line index, the filter decides what is shared; without one, a
                    // still-loading index gives a toast, and a loaded index with no line arrays
                    // shares the whole file.
                    if (panel.lineStarts != null && panel.lineLengths != null) {
                        int[] filtered = panel.filteredLines;
                        if (filtered == null) {
                            panel.shareLogFile(logFile, null);
                        } else if (filtered.length == 0) {
                            Toast.makeText(activity, "当前筛选条件下没有日志", Toast.LENGTH_SHORT).show();
                        } else {
                            lineStarts = panel.lineStarts;
                            int[] lengths = panel.lineLengths;
                            // If the executor is already shut down, nothing happens and no
                            // feedback is shown.
                            if (!panel.backgroundExecutor.isShutdown()) {
                                // exporting is true while an export is running, so a second request
                                // only shows a notice.
                                if (panel.exporting) {
                                    Toast.makeText(activity, "正在生成筛选后的日志…", Toast.LENGTH_SHORT).show();
                                } else {
                                    LinkedHashMap<Integer, Boolean> levels = panel.levelFilters;
                                    ExportSummary result = new ExportSummary();
                                    result.filterLabels = "";
                                    int mask = 0;
                                    // Each enabled level key sets its own bit, e.g. levels 0 and 2
                                    // enabled give 1 | 4 = 5; int shifts use only the low five
                                    // bits, so a key of 32 or more would wrap to a lower bit.
                                    for (Map.Entry<Integer, Boolean> e : levels.entrySet()) {
                                        if (Boolean.TRUE.equals(e.getValue())) {
                                            mask |= (1 << e.getKey());
                                        }
                                    }
                                    result.filterMask = mask;
                                    // 已启用级别的图标，逗号分隔
                                    StringBuilder levelLabel = new StringBuilder();
                                    // Iterates in the LinkedHashMap's insertion order, so the
                                    // labels follow the same order as the map; every enabled key
                                    // must be a valid index into LEVEL_ICONS.
                                    for (Map.Entry<Integer, Boolean> e : levels.entrySet()) {
                                        if (Boolean.TRUE.equals(e.getValue())) {
                                            if (levelLabel.length() > 0) levelLabel.append(',');
                                            levelLabel.append(LogPanel.LEVEL_ICONS[e.getKey()]);
                                        }
                                    }
                                    result.filterLabels = levelLabel.toString();
                                    // sourceEntries receives the total line count and shownEntries
                                    // the number of selected lines.
                                    result.sourceEntries = panel.lineCount;
                                    result.shownEntries = filtered.length;
                                    CopyProgress progress = new CopyProgress();
                                    // Both fields are set before submitting, so a second share tap
                                    // sees exporting and the cancel button can reach this progress
                                    // object.
                                    panel.exporting = true;
                                    panel.exportState = progress;
                                    // 预计输出长度：所选各行长度之和
                                    long fileLen = 0;
                                    if (lengths != null) {
                                        // Indices outside lengths are skipped and negative lengths
                                        // count as zero, e.g. lengths {10, -1, 30} with filtered
                                        // {0, 1, 2, 5} sum to 40.
                                        for (int idx : filtered) {
                                            if (idx >= 0 && idx < lengths.length) fileLen += Math.max(0, lengths[idx]);
                                        }
                                    }
                                    panel.exportSize = fileLen;
                                    if (panel.hintView != null) {
                                        panel.hintView.setText("正在生成筛选后的日志… 0%（点击取消）");
                                        panel.hintView.setVisibility(View.VISIBLE);
                                        // Removing before posting keeps at most one hintHider run
                                        // queued.
                                        panel.mainHandler.removeCallbacks(panel.hintHider);
                                        panel.mainHandler.post(panel.hintHider);
                                    }
                                    try {
                                        panel.backgroundExecutor.execute(new LogExportTask(panel, filtered, lineStarts, lengths, progress, result));
                                    } catch (RejectedExecutionException re) {
                                        // Rolling back all three fields prevents a stale exporting
                                        // flag from blocking every later request.
                                        panel.exporting = false;
                                        panel.exportState = null;
                                        panel.exportSize = 0;
                                        // 进度浮层已显示，回滚状态时需一并隐藏
                                        panel.hideHint();
                                        Toast.makeText(activity, "正在生成日志，请稍候", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                    } else if (!panel.indexLoaded) {
                        Toast.makeText(activity, "日志仍在加载，请稍后再试", Toast.LENGTH_SHORT).show();
                    } else {
                        panel.shareLogFile(logFile, null);
                    }
                } else {
                    Toast.makeText(activity, "日志文件不存在", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default: {
                // With both index arrays present, an empty filter result only gives a toast, while
                // a null or non-empty filter goes to startExport along with the index.
                lineStarts = panel.lineStarts;
                screen = panel.activity;
                if (lineStarts != null) {
                    int[] lengths = panel.lineLengths;
                    if (lengths != null) {
                        int[] filtered = panel.filteredLines;
                        if (filtered != null && filtered.length == 0) {
                            Toast.makeText(screen, "当前筛选条件下没有日志", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        panel.startExport(filtered, lengths, lineStarts);
                        break;
                    }
                }
                // Reached when either index array is null: a still-loading index gives a toast,
                // and a loaded one exports with all-null arguments.
                if (!panel.indexLoaded) {
                    Toast.makeText(screen, "日志仍在加载，请稍后再试", Toast.LENGTH_SHORT).show();
                } else {
                    panel.startExport(null, null, null);
                }
            }
        }
    }
}
