package com.bratedex.app;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

/**
 * keyId 0 cancels a running filtered export, 1 shares the log (whole or filtered), and any other
 * value starts an export through startExport.
 */
public final class LogExportClickListener implements View.OnClickListener {
    public final int keyId;
    public final LogPanel panel;

    public LogExportClickListener(LogPanel p, int k) { keyId = k; panel = p; }

    @Override
    public final void onClick(View v) {
        int l = keyId;
        LogPanel p = panel;
        long[] r = null;
        Activity x = null;
        switch (l) {
            case 0: {
                // Acts only while an export is running. Cancelling only sets a flag that the task
                // has to notice; ready and exportState stay as they are.
                if (p.ready && p.exportState != null) {
                    p.exportState.cancelled = true;
                    // 立即隐藏进度提示并给出反馈
                    p.hideHint();
                    Toast.makeText(p.activity, "已取消生成", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 1: {
                File f = p.logFile;
                Activity a = p.activity;
                if (f != null && f.exists()) {
                    if (p.lineStarts != null && p.lineLengths != null) {
                        int[] filtered = p.filteredLines;
                        // A null filter means no filter is active, so the whole file is shared. An
                        // empty array means the filter matched nothing.
                        if (filtered == null) {
                            p.shareLogFile(f, null);
                        } else if (filtered.length == 0) {
                            Toast.makeText(a, "当前筛选条件下没有日志", Toast.LENGTH_SHORT).show();
                        } else {
                            r = p.lineStarts;
                            int[] len = p.lineLengths;
                            // Once the executor is shut down, the click does nothing.
                            if (!p.backgroundExecutor.isShutdown()) {
                                // ready is true while an export is running, so a second request
                                // only shows a notice.
                                if (p.ready) {
                                    Toast.makeText(a, "正在生成筛选后的日志…", Toast.LENGTH_SHORT).show();
                                } else {
                                    LinkedHashMap<Integer, Boolean> levels = p.levelFilters;
                                    CompletionItem result = new CompletionItem();
                                    result.label = "";
                                    int mask = 0;
                                    for (Map.Entry<Integer, Boolean> e : levels.entrySet()) {
                                        if (Boolean.TRUE.equals(e.getValue())) {
                                            // One bit per enabled level key. With levels 0 and 2
                                            // enabled, mask is 0b101 = 5. Java masks int shift
                                            // counts to 5 bits, so key 32 would land on bit 0.
                                            mask |= (1 << e.getKey());
                                        }
                                    }
                                    result.kind = mask;
                                    // 已启用级别的图标，逗号分隔
                                    StringBuilder levelLabel = new StringBuilder();
                                    for (Map.Entry<Integer, Boolean> e : levels.entrySet()) {
                                        if (Boolean.TRUE.equals(e.getValue())) {
                                            if (levelLabel.length() > 0) levelLabel.append(',');
                                            levelLabel.append(LogPanel.LEVEL_ICONS[e.getKey()]);
                                        }
                                    }
                                    result.label = levelLabel.toString();
                                    // start receives the total line count and end the number of
                                    // selected lines.
                                    result.start = p.lineCount;
                                    result.end = filtered.length;
                                    PlaybackState progress = new PlaybackState();
                                    // State is published before submitting, so a cancel click
                                    // before the task starts still finds exportState.
                                    p.ready = true;
                                    p.exportState = progress;
                                    // 预计输出长度：所选各行长度之和
                                    long fileLen = 0;
                                    if (len != null) {
                                        for (int idx : filtered) {
                                            // Out-of-range indexes and negative lengths add
                                            // nothing. With lengths {10,-1,7} and filtered
                                            // {0,1,2,5}, the total is 17.
                                            if (idx >= 0 && idx < len.length) fileLen += Math.max(0, len[idx]);
                                        }
                                    }
                                    p.lastFileLength = fileLen;
                                    if (p.hintView != null) {
                                        p.hintView.setText("正在生成筛选后的日志… 0%（点击取消）");
                                        p.hintView.setVisibility(View.VISIBLE);
                                        // Removing first keeps hintHider from being queued twice.
                                        p.mainHandler.removeCallbacks(p.hintHider);
                                        p.mainHandler.post(p.hintHider);
                                    }
                                    try {
                                        p.backgroundExecutor.execute(new ExportTask(p, filtered, r, len, progress, result));
                                    } catch (RejectedExecutionException re) {
                                        p.ready = false;
                                        p.exportState = null;
                                        p.lastFileLength = 0;
                                        // 进度浮层已显示，回滚状态时需一并隐藏
                                        p.hideHint();
                                        Toast.makeText(a, "正在生成日志，请稍候", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                    } else if (!p.indexLoaded) {
                        Toast.makeText(a, "日志仍在加载，请稍后再试", Toast.LENGTH_SHORT).show();
                    } else {
                        p.shareLogFile(f, null);
                    }
                } else {
                    Toast.makeText(a, "日志文件不存在", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default: {
                r = p.lineStarts;
                x = p.activity;
                if (r != null) {
                    int[] len = p.lineLengths;
                    if (len != null) {
                        int[] filtered = p.filteredLines;
                        // A null filter passes through as an unfiltered export; only an empty
                        // selection is refused.
                        if (filtered != null && filtered.length == 0) {
                            Toast.makeText(x, "当前筛选条件下没有日志", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        p.startExport(filtered, len, r);
                        break;
                    }
                }
                if (!p.indexLoaded) {
                    Toast.makeText(x, "日志仍在加载，请稍后再试", Toast.LENGTH_SHORT).show();
                } else {
                    // Without line arrays, the export starts with all three arguments null.
                    p.startExport(null, null, null);
                }
            }
        }
    }
}
