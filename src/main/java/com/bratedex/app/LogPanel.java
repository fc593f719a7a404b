/*
 * Shows a log file as a scrollable list of entries with level filter badges, a minimap and an
 * export that can be shared. buildLineIndex scans the file off the main thread and splits it into
 * entries by timestamped line heads, each with a level. applyIndex then takes over the parallel
 * start, length and level arrays on the main thread, opens the reader that page loads need, and
 * builds the badges. applyLevelFilter maps list rows to entries through filteredLines and builds a
 * cumulative weight table that the scroll estimates use. Row text is loaded lazily in 32-entry
 * pages into lineCache through tasks on single-thread executors, and the volatile cancelled flag
 * stops the scan, the copies and the prefetches.
 */
package com.bratedex.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import arrays.GrowableArray;
import bytes.GrowableByteArray;
import index.LineIndex;
import tasks.ProgressTask;

public final class LogPanel {
 /**
  * Indexed by level 0 to 4, parallel to LEVEL_LABELS and LEVEL_ICONS; styleBadge paints a badge
  * with its level's entry while that level is shown.
  */
 public static final int[] LEVEL_COLORS = {
 0xFFFF5252,
 0xFFFF9800,
 0xFF3F9ACC,
 0xFF66BB6A,
 0xFFAB47BC
 };
 public static final String[] LEVEL_LABELS = {"错误", "警告", "输出", "信息", "提示"};

 /**
  * buildLineIndex looks for these icons in the text after a line's timestamp, and the first icon
  * found in index order sets the entry's level.
  */
 public static final String[] LEVEL_ICONS = {"❌", "⚠️", "📝", "ℹ️", "💬"};
 /**
  * LEVEL_UNKNOWN is stored in lineLevels for entries with no recognised level; appendIndexEntry
  * does not count it, and applyLevelFilter keeps such entries under every filter.
  */
 private static final int LEVEL_UNKNOWN = -1, LEVEL_ERROR = 0;
 /**
  * The number of head bytes of each line checked for the timestamp and level icon.
  */
 private static final int LINE_HEAD_BYTES = 32;

 public final Activity activity;
 public final File logFile;
 public final boolean crashMode;
 public final Handler mainHandler = new Handler(Looper.getMainLooper());
 public ScrollableFrameLayout fastScroller;
 /**
  * Cumulative row weights built by applyLevelFilter, with rowCount + 1 slots: offsets[i] is the
  * sum of lineHeight for rows before i, and the last slot equals totalLength. It is null when
  * there are no rows or more than 200000.
  */
 public long[] lineOffsets;
 public long totalLength;
 public RecyclerView recyclerView;
 public LinearLayoutManager layoutManager;
 public LogListAdapter adapter;
 public ScrollbarView minimapView;
 public LinearLayout containerLayout;
 public TextView emptyView;
 public TextView hintView;
 public final ExecutorService readExecutor = Executors.newSingleThreadExecutor();

 public final ExecutorService textExecutor = Executors.newSingleThreadExecutor();
 public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
 /**
  * Page start indexes (multiples of 32) queued on textExecutor; access is synchronized on the set
  * itself, and requestPage caps it at 6.
  */
 public final HashSet<Integer> pendingPages = new HashSet<>();
 /**
  * Entry index to entry text with its trailing newline removed, holding at most 1024 entries.
  */
 public final LruCache<Integer, String> lineCache = new LruCache<>(1024);
 /**
  * Guards assignment of logReader, which loadLines reads from executor threads.
  */
 public final Object fileLock = new Object();
 public RandomAccessFile logReader;

 /**
  * lineStarts, lineLengths and lineLevels are parallel arrays indexed by entry and filled only by
  * applyIndex.
  */
 public long[] lineStarts;
 public int[] lineLengths;
 public byte[] lineLevels;
 public int lineCount; // 真实日志 entry 数
 /**
  * Row position to entry index; null means every entry is shown and a row equals its entry.
  */
 public int[] filteredLines;
 public boolean indexLoaded;
 public boolean filterActive;
 /**
  * Level to shown flag, holding only levels that occur; a false value makes applyLevelFilter
  * filter.
  */
 public final LinkedHashMap<Integer, Boolean> levelFilters = new LinkedHashMap<Integer, Boolean>();
 public final int[] levelCounts = new int[5];

 public int scrollOffset;
 /**
  * Sized to lineCount in applyIndex; sampleSum / sampleCount serves as the average row height in
  * estimateLineHeight.
  */
 public int[] scrollSamples;
 public int sampleCount;
 public long sampleSum;
 public long sampleBase;
 public long lastSampleTime;
 public boolean offsetDirty;
 /**
  * Integer.MIN_VALUE in lastTranslation forces the first syncHorizontalOffset to apply a
  * translation.
  */
 public int lastLineFirst = Integer.MIN_VALUE, lastTranslation = Integer.MIN_VALUE, maxTextWidth, prefetchAnchor, edgeInset;
 /**
  * The list's top edge inside the dialog (header plus badge row, 84 dp), set by the builder.
  */
 public int topOffset;
 /**
  * Each prefetch takes a new serial and hands it to its RangeLoadTask; volatile because executor
  * threads read it.
  */
 public volatile int requestSerial;
 /**
  * Checked by the scan loop, copyLines, the page and prefetch requests and the scroll listener, so
  * setting it winds down background work.
  */
 public volatile boolean cancelled;

 public long exportSize;
 public CopyProgress exportState;
 public boolean exporting;

 public final PeriodicUpdater scrollbarUpdater = new PeriodicUpdater(this, 0);
 public final PeriodicUpdater hintHider = new PeriodicUpdater(this, 1);

 /**
  * The owner is kept as a plain Activity for toasts, resources, the cache directory and starting
  * the chooser.
  */
 public LogPanel(CrashLogActivity owner, File file, boolean crashMode) {
 this.activity = owner;
 this.logFile = file;
 this.crashMode = crashMode;
 }

 /**
  * Queues one RangeLoadTask over an asymmetric window of row positions, larger in the scroll
  * direction. For example, position 100 scrolling down (direction >= 0) covers rows 68 to 195, and
  * scrolling up covers rows 4 to 131, both clamped to the row count. The current filteredLines
  * array is handed over with the window so that it maps the same rows it was measured against.
  */
 public static void prefetchAround(LogPanel panel, int position, int direction) {
 if (panel.cancelled || panel.lineCount == 0) return;
 int[] localFiltered = panel.filteredLines;
 int total = localFiltered != null ? localFiltered.length : panel.lineCount;
 if (total <= 0) return;
 // 沿滚动方向多预取一些条目
 int behindDistance = direction >= 0 ? 32 : 96;
 int aheadDistance = direction < 0 ? 32 : 96;
 int start = Math.max(0, position - behindDistance);
 int end = Math.min(total, position + aheadDistance);
 final int serial = ++panel.requestSerial;
 if (!panel.readExecutor.isShutdown()) panel.readExecutor.execute(new RangeLoadTask(panel, start, end, serial, localFiltered, 0));
 }

 /**
  * Appends one entry to the three growable arrays and grows each by about 1.5 times plus 8 when
  * full; a full array of 8 grows to 20. Empty or reversed ranges are skipped, and lengths are
  * clamped to Integer.MAX_VALUE. Only levels 0 to 4 are counted.
  */
 public static void appendIndexEntry(GrowableArray line
 , GrowableArray length
 , GrowableByteArray level
 , int[] levelCounts
 , long start, long end, int entryLevel) {
 int len = (int) Math.min(Integer.MAX_VALUE, end - start);
 if (len <= 0) return;
 long[] starts = (long[]) line.data;
 if (line.size == starts.length) line.data = Arrays.copyOf(starts, line.size + (line.size >> 1) + 8);
 ((long[]) line.data)[line.size++] = start;
 int[] lengths = (int[]) length.data;
 if (length.size == lengths.length) length.data = Arrays.copyOf(lengths, length.size + (length.size >> 1) + 8);
 ((int[]) length.data)[length.size++] = len;
 byte b = (byte) entryLevel;
 if (level.size == level.data.length) level.data = Arrays.copyOf(level.data, level.size + (level.size >> 1) + 8);
 level.data[level.size++] = b;
 if (entryLevel >= LEVEL_ERROR && entryLevel < levelCounts.length) levelCounts[entryLevel]++;
 }

 /**
  * Copies the file in chunks of up to 64 KiB and shortens the last chunk so the cap is never
  * passed. For example, a 6 MiB file starting from zero copies exactly 5242880 bytes and ends
  * truncated.
  */
 public static void readFileLimited(File source, ByteArrayOutputStream out, CopyProgress result)
 throws IOException {
 byte[] chunk = new byte[65536];
 try (FileInputStream input = new FileInputStream(source)) {
 // result.bytesCopied serves as the running byte count, capped at 5,242,880 bytes (5 MiB). Any
 // starting value counts against the cap.
 while (result.bytesCopied < 5242880L) {
 int wanted = (int) Math.min(chunk.length, 5242880L - result.bytesCopied);
 int read = input.read(chunk, 0, wanted);
 if (read <= 0) break;
 out.write(chunk, 0, read);
 result.bytesCopied += read;
 }
 }
 // truncated marks a short copy: the file is longer than what was read.
 result.truncated = source.length() > result.bytesCopied;
 }

 /**
  * Matches a 10-byte head of the form "[12:03:45]": brackets at 0 and 9, colons at 3 and 6, and
  * digits elsewhere. Fewer than 10 bytes never match.
  */
 public static boolean isTimestampPrefix(byte[] b, int len) {
 return len >= 10 && b[0] == '[' && b[9] == ']'
 && isDigit(b[1]) && isDigit(b[2]) && b[3] == ':'
 && isDigit(b[4]) && isDigit(b[5]) && b[6] == ':'
 && isDigit(b[7]) && isDigit(b[8]);
 }

 public static boolean isDigit(byte b) {
 return b >= '0' && b <= '9';
 }

 /**
  * Reads at most the buffer room after off or the bytes left before fileLength, and loops because
  * one read may return fewer bytes. It returns 0 when pos is at or past fileLength. On an
  * IOException it returns the count read so far rather than throwing.
  */
 public static int readBytesAt(byte[] buf, int off, RandomAccessFile raf, long pos, long fileLength) {
 int max = (int) Math.min(buf.length - off, Math.max(0, fileLength - pos));
 if (max <= 0) return 0;
 int total = 0;
 try {
 raf.seek(pos);
 while (total < max) {
 int read = raf.read(buf, off + total, max - total);
 if (read <= 0) break;
 total += read;
 }
 } catch (IOException ignored) {
 }
 return total;
 }

 /**
  * A shown level gets its colour at full opacity, and a hidden one gets grey at half opacity.
  */
 public final void styleBadge(TextView badgeView, int level, boolean filterMode) {
 GradientDrawable bg = new GradientDrawable();
 bg.setCornerRadius(dpToPx(12));
 bg.setColor(filterMode ? LEVEL_COLORS[level] : 0xFF444444);
 badgeView.setBackground(bg);

 badgeView.setAlpha(filterMode ? 1f : 0.5f);
 }

 public final void invalidateMinimap() {
 if (minimapView != null) minimapView.invalidate();
 }

 /**
  * Refreshes the offset estimate if it is stale. Once every visible row has text, it snaps the
  * offset to 0 at the top and to at least the estimated maximum at the bottom, so the minimap
  * thumb reaches both ends even if the estimate has drifted.
  */
 public final void refreshScrollState() {
 if (recyclerView == null || minimapView == null) return;
 if (offsetDirty) estimateScrollOffset();
 if (recyclerView != null) {
 final int childCount = recyclerView.getChildCount();
 if (childCount > 0) {
 // A row with no text bound yet (lineIndex < 0) may still change height, so the offset is not
 // snapped to either end.
 boolean hasUnbound = false;
 for (int i = 0; i < childCount; i++) {
 RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
 if (holder instanceof LogLineHolder && ((LogLineHolder) holder).lineIndex < 0) {
 hasUnbound = true;
 break;
 }
 }
 // 仍有未绑定文本的行时不修正滚动位置
 if (!hasUnbound) {
 final int estimatedMax = Math.max(0, maxScrollOffset());
 if (!recyclerView.canScrollVertically(-1)) scrollOffset = 0;
 else if (!recyclerView.canScrollVertically(1)) scrollOffset = Math.max(scrollOffset, estimatedMax);
 }
 }
 }
 minimapView.invalidate();
 }

 /**
  * Deletes this app's own "log_view_" cache files older than 6 hours, then copies the chosen
  * entries into a new timestamped file without a byte limit. The new file is deleted if copying
  * fails or is cancelled.
  */
 public final File exportToCache(int[] indexes, long[] starts, int[] lengths, CopyProgress result, ExportSummary summary)
 throws IOException {
 File dir = activity.getCacheDir();
 if (dir == null) throw new IOException("缓存目录不可用");
 // The second exists() check treats a directory created meanwhile by someone else as usable.
 if (!dir.exists() && !dir.mkdirs() && !dir.exists()) throw new IOException("缓存目录不可用");
 File[] oldFiles = dir.listFiles();
 if (oldFiles != null) {
 long now = System.currentTimeMillis();
 final long maxAgeMs = TimeUnit.HOURS.toMillis(6);
 for (File item : oldFiles) {
 if (item != null && item.isFile()
 && item.getName().startsWith("log_view_")
 && now - item.lastModified() > maxAgeMs) item.delete();
 }
 }
 File temp = new File(dir, "log_view_" + System.currentTimeMillis()
 + (crashMode ? "_crash" : "_log") + ".txt");
 boolean finished = false;
 try (RandomAccessFile raf = new RandomAccessFile(logFile, "r");
 FileOutputStream out = new FileOutputStream(temp)) {
 copyLines(indexes, starts, lengths, raf, out, Long.MAX_VALUE, result);
 out.flush();
 finished = true;
 } finally {
 if (!finished) temp.delete();
 }
 // Counts a final line without a newline as one more line; copying "a\nb" gives 1 newline plus 1,
 // so 2 lines.
 summary.shownLines = result.newlines + (result.wroteAny && result.lastByte != '\n' ? 1 : 0);
 return temp;
 }

 /**
  * Moves every row's TextView left by the horizontal offset, which filter mode pins at 0. It does
  * nothing while the offset equals the last applied one.
  */
 public final void syncHorizontalOffset() {
 if (recyclerView == null) return;
 final int currentOffset = filterActive ? 0 : fastScroller.offset;
 if (currentOffset == lastTranslation) return;
 lastTranslation = currentOffset;
 for (int i = 0; i < recyclerView.getChildCount(); i++) {
 Object holder = recyclerView.getChildAt(i).getTag();
 if (holder instanceof TextView) {
 ((TextView) holder).setTranslationX(-currentOffset);
 }
 }
 }

 /**
  * Prefers the sampled average. Otherwise it divides the visible span by the child count, so 30
  * rows spanning 600 px give 20 px. It falls back to 20 dp when nothing is laid out.
  */
 public final float estimateLineHeight() {
 if (sampleCount > 0) return (float) sampleSum / sampleCount;
 float measured = 0f;
 if (recyclerView != null) {
 final int childCount = recyclerView.getChildCount();
 if (childCount > 0) {
 View firstChild = recyclerView.getChildAt(0);
 View lastChild = recyclerView.getChildAt(childCount - 1);
 if (firstChild != null && lastChild != null) {
 final int visibleHeight = lastChild.getBottom() - firstChild.getTop();
 if (visibleHeight > 0) measured = (float) visibleHeight / childCount;
 }
 }
 }
 return measured > 0f ? measured : dpToPx(20);
 }

 /**
  * With the weight table in use (isFiltered), totalLength is scaled by sampleSum / sampleBase.
  * Otherwise the range is the row count times the estimated row height, so 1000 rows at 20 px give
  * 20000. Both are clamped to Integer.MAX_VALUE.
  */
 public final int estimateScrollRange() {
 final int count = adapter == null ? 0 : adapter.getItemCount();
 if (count <= 0) return 0;
 long estimated = isFiltered()
 ? Math.min(Integer.MAX_VALUE, Math.round((double) totalLength * sampleSum / sampleBase))
 : Math.max(0L, Math.min(Integer.MAX_VALUE, Math.round((double) count * estimateLineHeight())));
 return (int) estimated;
 }

 /**
  * Copies the byte ranges of the given entries in order, or of all entries when indexes is null.
  * The channel reads at absolute positions, so the file pointer does not move. Cancellation
  * throws. When result.bytesCopied reaches limit, it sets result.truncated and stops.
  */
 public final void copyLines(int[] indexes
 , long[] starts
 , int[] lengths
 , RandomAccessFile raf, OutputStream out, long limit
 , CopyProgress result) throws IOException {
 if (starts == null || lengths == null) return;
 FileChannel channel = raf.getChannel();
 byte[] chunk = new byte[65536];
 ByteBuffer buffer = ByteBuffer.wrap(chunk);
 final int total = indexes == null ? lengths.length : indexes.length;
 for (int i = 0; i < total; i++) {
 if (cancelled || result.cancelled) throw new IOException("已取消");
 final int logicalLine = indexes == null ? i : indexes[i];
 if (logicalLine < 0 || logicalLine >= lengths.length) continue;
 long entryStart = starts[logicalLine];
 long entryEnd = entryStart + Math.max(0, lengths[logicalLine]);
 // Following entries whose file ranges overlap or touch this one are merged and copied once.
 int next = i + 1;
 for (; next < total; next++) {
 int nextLine = indexes == null ? next : indexes[next];
 if (nextLine < 0 || nextLine >= lengths.length) break;
 long nextStart = starts[nextLine];
 if (nextStart > entryEnd) break;
 entryEnd = Math.max(entryEnd, nextStart + Math.max(0, lengths[nextLine]));
 }
 // Resumes the outer loop after the merged group, so entries [0,100) and [100,150) become one
 // 150-byte copy, while an entry starting at 200 starts a new group.
 i = next - 1;
 long remaining = entryEnd - entryStart;
 while (remaining > 0) {
 if (result.cancelled) throw new IOException("已取消");
 // exportToCache passes Long.MAX_VALUE, so only a smaller limit can stop a copy partway.
 long allowed = limit - result.bytesCopied;
 if (allowed <= 0) {
 result.truncated = true;
 return;
 }
 ((Buffer) buffer).clear();
 ((Buffer) buffer).limit((int) Math.min(remaining, Math.min(chunk.length, allowed)));
 int read = channel.read(buffer, entryStart);
 // A read that returns nothing, as past the end of the file, ends this group quietly and moves to
 // the next one.
 if (read <= 0) break;
 out.write(chunk, 0, read);
 for (int j = 0; j < read; j++) {
 if (chunk[j] == '\n') {
 result.newlines++;
 }
 }
 // lastByte and wroteAny let exportToCache count a final unterminated line.
 result.lastByte = chunk[read - 1];
 result.wroteAny = true;
 entryStart += read;
 remaining -= read;
 result.bytesCopied += read;
 }
 }
 }

 /**
  * Queues the export job on readExecutor, the same single-thread executor as the range loads, so
  * it runs after loads already queued. A refused task only shows a toast.
  */
 public final void startExport(int[] indexes, int[] lengths, long[] starts) {
 if (readExecutor.isShutdown()) return;
 Toast.makeText(activity, "正在读取日志…", Toast.LENGTH_SHORT).show();
 try {
 readExecutor.execute(new SharedTaskRunnable(this, starts, lengths, indexes, 1));
 } catch (RejectedExecutionException rejected) {
 Toast.makeText(activity, "正在读取日志，请稍候", Toast.LENGTH_SHORT).show();
 }
 }

 /**
  * Truncates toward zero: 12 dp at density 2.75 gives 33 px.
  */
 public final int dpToPx(int dp) {
 return (int) (dp * activity.getResources().getDisplayMetrics().density);
 }

 /**
  * Gives a row a weight equal to its entry's byte length, at least 1, for the cumulative table.
  * Positions that do not map to an entry weigh 1.
  */
 public final int lineHeight(int position) {
 if (lineLengths == null) return 1;
 final int actualEntry = filteredLines == null
 ? position
 : (position >= 0 && position < filteredLines.length ? filteredLines[position] : -1);
 if (actualEntry < 0 || actualEntry >= lineCount) return 1;
 return Math.max(1, lineLengths[actualEntry]);
 }

 /**
  * Fills rows still lacking text (lineIndex < 0) from lineCache, mapping the row through a
  * snapshot of filteredLines. When urgent, a cache miss requests that entry's page; otherwise the
  * row is left waiting.
  */
 public final void bindVisibleLines(boolean urgent) {
 if (cancelled || recyclerView == null || adapter == null) return;
 final int childCount = recyclerView.getChildCount();
 if (childCount <= 0) return;
 final int[] local = filteredLines;
 for (int i = 0; i < childCount; i++) {
 RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
 if (!(holder instanceof LogLineHolder)) continue;
 LogLineHolder lineHolder = (LogLineHolder) holder;
 if (lineHolder.lineIndex >= 0) continue;
 final int position = lineHolder.getBindingAdapterPosition();
 if (position == RecyclerView.NO_POSITION || local != null && position >= local.length) continue;
 final int payload = local == null ? position : local[position];
 final String cachedPayload = lineCache.get(payload);
 if (cachedPayload != null) {
 lineHolder.lineIndex = payload;
 lineHolder.textView.setText(cachedPayload);
 } else if (urgent) {
 requestPage(payload);
 }
 }
 }

 /**
  * Removes a pending auto-hide before hiding, so the hint cannot be hidden twice later.
  */
 public final void hideHint() {
 mainHandler.removeCallbacks(hintHider);
 if (hintView != null) hintView.setVisibility(View.GONE);
 }

 /**
  * Shares the file through a content URI with a read grant. The ClipData carries the grant through
  * the chooser. Extras describe a filtered export when a summary is given, and MainActivity is
  * left out of the chooser. getUriForFile throws IllegalArgumentException for a file outside the
  * provider's configured paths.
  */
 public final void shareLogFile(File source, ExportSummary summary) {
 if (activity.isFinishing()) return;
 Uri fileUri;
 try {
 fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", source);
 } catch (IllegalArgumentException e) {
 Toast.makeText(activity, "该文件无法共享给其他应用", Toast.LENGTH_SHORT).show();
 return;
 }
 Intent shareIntent = new Intent(Intent.ACTION_VIEW)
 .setDataAndType(fileUri, "text/plain")
 .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
 shareIntent.setClipData(ClipData.newRawUri("log", fileUri));
 shareIntent.putExtra("log_view_mode", summary == null ? "raw" : "filtered")
 .putExtra("log_view_source_name", logFile.getName());
 if (summary != null) {
 shareIntent.putExtra("log_view_filter_mask", summary.filterMask)
 .putExtra("log_view_filter_labels", summary.filterLabels)
 .putExtra("log_view_source_entries", summary.sourceEntries)
 .putExtra("log_view_shown_entries", summary.shownEntries)
 .putExtra("log_view_shown_lines", summary.shownLines);
 }
 String chooserTitle = summary == null ? "打开日志文件" : "打开筛选后的日志";
 try {
 Intent chooser = Intent.createChooser(shareIntent, chooserTitle);
 chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS,
 new ComponentName[]{new ComponentName(activity, MainActivity.class)});
 activity.startActivity(chooser);
 } catch (Exception fallback) {
 // If the chooser cannot start, the intent is retried once with the wildcard type before giving up
 // with a toast.
 shareIntent.setDataAndType(fileUri, "*/*");
 try {
 Intent chooser = Intent.createChooser(shareIntent, chooserTitle);
 chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS,
 new ComponentName[]{new ComponentName(activity, MainActivity.class)});
 activity.startActivity(chooser);
 } catch (Exception ignored) {
 Toast.makeText(activity, "没有找到可以打开日志的应用", Toast.LENGTH_SHORT).show();
 }
 }
 }

 /**
  * Loads a 32-aligned page of entries with one positional read and caches each entry's text.
  * Position 70 starts the page at 64. Entries are added until 32 are taken or until the next one
  * would push the bytes past 128 KiB, though the first is always taken. If the page stops before
  * position, it is stretched to include position.
  */
 public final void loadLines(int position) {
 final int total = lineCount;
 if (position < 0 || position >= total) return;
 final int firstPosition = position - (position % 32);
 int endPosition = firstPosition;
 long plannedPayloadBytes = 0L;
 while (endPosition < total && endPosition - firstPosition < 32) {
 final int plannedLength = Math.max(0, lineLengths[endPosition]);
 if (endPosition > firstPosition && plannedPayloadBytes + plannedLength > 128L * 1024L) break;
 plannedPayloadBytes += plannedLength;
 endPosition++;
 }
 if (endPosition <= position) endPosition = Math.min(total, position + 1);
 if (endPosition <= firstPosition) return;
 final long payloadStart = lineStarts[firstPosition];
 final int last = endPosition - 1;
 final long payloadEnd = lineStarts[last] + Math.max(0, lineLengths[last]);
 final long spanLong = payloadEnd - payloadStart;
 // Only a positive span that fits one byte array is read.
 if (spanLong <= 0 || spanLong > Integer.MAX_VALUE) return;
 final int span = (int) spanLong;
 final byte[] buffer = new byte[span];
 final ByteBuffer out = ByteBuffer.wrap(buffer);
 final FileChannel channel;
 synchronized (fileLock) {
 if (logReader == null) return;
 // The channel is used outside the lock because positional reads do not move the shared file
 // pointer.
 channel = logReader.getChannel();
 }
 try {
 while (out.hasRemaining()) {
 final int read = channel.read(out, payloadStart + out.position());
 if (read <= 0) break;
 }
 } catch (IOException e) {
 return;
 }
 for (int i = firstPosition; i < endPosition; i++) {
 final int length = lineLengths[i];
 final int offset = (int) (lineStarts[i] - payloadStart);
 if (length <= 0) {
 // Zero-length entries are cached as empty text so they are not requested again.
 lineCache.put(i, "");
 continue;
 }
 // Skips any entry whose bytes lie outside the buffer, so the decode stays in bounds.
 if (offset < 0 || offset + length > span) continue;
 String line = new String(buffer, offset, length, StandardCharsets.UTF_8);
 int trimmed = line.length();
 // Strips a trailing "\n" and then "\r", so both "\n" and "\r\n" endings are removed.
 if (trimmed > 0 && line.charAt(trimmed - 1) == '\n') trimmed--;
 if (trimmed > 0 && line.charAt(trimmed - 1) == '\r') trimmed--;
 if (trimmed != line.length()) line = line.substring(0, trimmed);
 lineCache.put(i, line);
 }
 }

 /**
  * True only when a filter is active, samples exist, the weight table exists, and sampleBase
  * averages at least 200 per sample. Only then do the scroll estimates use lineOffsets.
  */
 public final boolean isFiltered() {
 return filterActive && sampleCount > 0 && totalLength > 0L && sampleBase / sampleCount >= 200L;
 }

 /**
  * Estimated content height plus padding, minus the viewport: 20000 + 40 - 1000 gives 19040. If
  * that is not positive, it uses RecyclerView's own range minus extent.
  */
 public final int maxScrollOffset() {
 if (recyclerView == null) return 0;
 final int viewportHeight = recyclerView.getHeight();
 if (viewportHeight <= 0) return 0;
 final int estimatedPaddedRange = estimateScrollRange()
 + recyclerView.getPaddingTop() + recyclerView.getPaddingBottom();
 int max = Math.max(0, estimatedPaddedRange - viewportHeight);
 if (max <= 0) {
 max = Math.max(0, recyclerView.computeVerticalScrollRange()
 - recyclerView.computeVerticalScrollExtent());
 }
 return max;
 }

 /**
  * Loads rows from 60 above the first visible row to 240 below the last, end exclusive. With rows
  * 100 to 120 visible, rows 40 to 360 are loaded.
  */
 public final void prefetchVisible() {
 if (cancelled || recyclerView == null || adapter == null || lineCount == 0) return;
 final int start = layoutManager.findFirstVisibleItemPosition();
 if (start == RecyclerView.NO_POSITION) return;
 final int end = layoutManager.findLastVisibleItemPosition();
 final int[] localFiltered = filteredLines;
 final int total = localFiltered == null ? lineCount : localFiltered.length;
 final int first = Math.max(0, start - 60);
 final int last = Math.min(total, end + 241);
 final int serial = ++requestSerial;
 if (readExecutor.isShutdown()) return;
 readExecutor.execute(new RangeLoadTask(this, first, last, serial, localFiltered, 1));
 }

 /**
  * Reads the file on the calling thread, so it blocks until the page is cached or the read fails.
  */
 public final void ensureLineText(int logicalIndex) {
 if (lineCache.get(logicalIndex) != null) return;
 loadLines(logicalIndex);
 if (lineCache.get(logicalIndex) == null) return;
 }

 /**
  * With every level shown, the filter is cleared and rows equal entries. Otherwise it collects
  * entries whose level is shown or unknown, then rebuilds the weight table and resets both scroll
  * axes to the top.
  */
 public final void applyLevelFilter() {
 boolean active = false;
 for (Boolean visible : levelFilters.values()) {
 if (!visible) {
 active = true;
 break;
 }
 }
 if (!active) {
 filteredLines = null;
 } else {
 // The selection starts with at least 16 slots, or an eighth of the entries, and grows like the
 // index arrays.
 int[] selected = new int[Math.max(8, Math.max(16, lineCount / 8))];
 int size = 0;
 for (int i = 0; i < lineCount; i++) {
 byte entryLevel = lineLevels[i];
 // A level missing from the map is treated as hidden, because only Boolean.TRUE passes.
 if (entryLevel >= 0 && !Boolean.TRUE.equals(levelFilters.get((int) entryLevel))) continue;
 if (size == selected.length) {
 selected = Arrays.copyOf(selected, size + (size >> 1) + 8);
 }
 selected[size++] = i;
 }
 filteredLines = Arrays.copyOf(selected, size);
 }
 adapter.notifyDataSetChanged();
 final int rowCount = adapter.getItemCount();
 // Above 200000 rows no table is kept, so isFiltered is false and estimates use the row count.
 if (rowCount <= 0 || rowCount > 200000) {
 // 行数为 0 或过多时不建立累计高度表
 lineOffsets = null;
 totalLength = 0L;
 } else {
 final long[] offsets = new long[rowCount + 1];
 long filteredTotal = 0L;
 for (int i = 0; i < rowCount; i++) {
 offsets[i] = filteredTotal;
 filteredTotal += lineHeight(i);
 }
 offsets[rowCount] = filteredTotal;
 lineOffsets = offsets;
 totalLength = filteredTotal;
 }
 scrollOffset = 0;
 offsetDirty = false;
 if (rowCount == 0) {
 recyclerView.setVisibility(View.GONE);
 emptyView.setText("（无匹配日志）");
 emptyView.setVisibility(View.VISIBLE);
 } else {
 recyclerView.setVisibility(View.VISIBLE);
 emptyView.setVisibility(View.GONE);
 }
 maxTextWidth = 0;
 ScrollableFrameLayout scroller = fastScroller;
 scroller.maxOffset = 0;
 scroller.offset = 0;
 OverScroller overScroller = scroller.scroller;
 // Stops a running horizontal fling so it cannot move the offset away from 0 after the reset.
 if (!overScroller.isFinished()) overScroller.forceFinished(true);
 LogPanel panel = scroller.host;
 panel.syncHorizontalOffset();
 panel.invalidateMinimap();
 recyclerView.scrollToPosition(0);
 recyclerView.post(new LogViewerAction(this, 4));
 }

 /**
  * Filter mode disables horizontal scrolling. Otherwise maxTextWidth only grows with each measured
  * row until applyLevelFilter resets it, and the maximum offset is that width minus the list
  * width, with the current offset clamped to it.
  */
 public final void updateHorizontalRange() {
 if (recyclerView == null) return;
 if (filterActive) {
 fastScroller.maxOffset = 0;
 if (fastScroller.offset > 0) fastScroller.setOffset(0);
 invalidateMinimap();
 return;
 }
 int observedMax = maxTextWidth;
 for (int i = 0; i < recyclerView.getChildCount(); i++) {
 Object holder = recyclerView.getChildAt(i).getTag();
 if (holder instanceof TextView) {
 int measuredWidth = ((TextView) holder).getMeasuredWidth();
 if (measuredWidth > observedMax) observedMax = measuredWidth;
 }
 }
 maxTextWidth = observedMax;
 final int maxOffset = Math.max(0, observedMax - recyclerView.getWidth());
 fastScroller.maxOffset = maxOffset;
 if (fastScroller.offset > maxOffset) fastScroller.setOffset(maxOffset);
 invalidateMinimap();
 }

 /**
  * Deduplicates by page start so one load serves all 32 entries of a page. With 6 pages pending
  * the request is dropped, and a later call must ask again. A refused task is removed from the set
  * so the page is not blocked forever.
  */
 public final void requestPage(int logicalIndex) {
 if (cancelled || lineCache.get(logicalIndex) != null || textExecutor.isShutdown()) return;
 final int firstPosition = logicalIndex - (logicalIndex % 32);
 synchronized (pendingPages) {
 if (pendingPages.size() >= 6) return;
 if (!pendingPages.add(firstPosition)) return;
 }
 try {
 textExecutor.execute(new LoadLineTask(this, logicalIndex, firstPosition, 0));
 } catch (RejectedExecutionException rejected) {
 synchronized (pendingPages) {
 pendingPages.remove(firstPosition);
 }
 }
 }

 /**
  * Turns the first visible row into a pixel offset. With the table, it is the range times
  * offsets[first] / totalLength; otherwise it is first / itemCount times the range. For example,
  * row 250 of 1000 in a 20000 px range gives 5000, and an anchor 12 px above the top padding gives
  * 5012. The result is clamped to maxScrollOffset.
  */
 public final void estimateScrollOffset() {
 if (recyclerView == null || layoutManager == null || adapter == null) {
 offsetDirty = false;
 return;
 }
 final int itemCount = adapter.getItemCount();
 if (itemCount <= 0) {
 scrollOffset = 0;
 offsetDirty = false;
 return;
 }
 final int first = layoutManager.findFirstVisibleItemPosition();
 final View anchor = first == RecyclerView.NO_POSITION ? null : layoutManager.findViewByPosition(first);
 // Returning here leaves offsetDirty set, so refreshScrollState tries again later.
 if (anchor == null) return;
 if (scrollSamples != null && sampleCount == 0
 && System.currentTimeMillis() < lastSampleTime) return;
 final int scrollRange = estimateScrollRange();
 if (scrollRange <= 0) return;
 final long[] offsets = lineOffsets;
 long estimatedBegin = isFiltered() && offsets != null && first >= 0 && first < offsets.length
 ? (int) Math.round((double) scrollRange * offsets[first] / totalLength)
 : Math.round((float) first / itemCount * scrollRange);
 final int anchorInset = Math.max(0, recyclerView.getPaddingTop() - anchor.getTop());
 estimatedBegin += anchorInset;
 final long scrollableRange = maxScrollOffset();
 scrollOffset = (int) Math.max(0, Math.min(scrollableRange, estimatedBegin));
 offsetDirty = false;
 if (minimapView != null) minimapView.invalidate();
 }

 /**
  * The main-thread step after buildLineIndex (posted as BackgroundTask kind 4): takes over the entry
  * arrays, opens the reader that page loads use, seeds one shown filter per level present with its
  * badge, then shows the list through applyLevelFilter. A null index shows the error instead.
  */
 public final void applyIndex(LineIndex index, String error) {
 if (cancelled) return;
 if (index == null) {
 emptyView.setText("日志加载失败" + (error != null ? "：" + error : ""));
 emptyView.setVisibility(View.VISIBLE);
 return;
 }
 // The reader is opened before the arrays are published, because loadLines returns early while
 // logReader is null.
 try {
 synchronized (fileLock) {
 logReader = new RandomAccessFile(logFile, "r");
 }
 } catch (IOException e) {
 emptyView.setText("日志加载失败：" + e.getMessage());
 return;
 }
 lineStarts = index.starts;
 lineLengths = index.lengths;
 lineLevels = index.levels;
 lineCount = index.count;
 System.arraycopy(index.levelCounts, 0, levelCounts, 0, levelCounts.length);
 // One sample slot per entry.
 scrollSamples = new int[lineCount];
 indexLoaded = true;
 // Old filters and badges are cleared so a repeated call does not duplicate them.
 levelFilters.clear();
 containerLayout.removeAllViews();
 for (int level = 0; level < LEVEL_LABELS.length; level++) {
 // Only levels that occur get a badge; a level with no entries has nothing to hide.
 if (levelCounts[level] == 0) continue;
 levelFilters.put(level, true);
 TextView badge = new TextView(activity);
 badge.setText(LEVEL_ICONS[level] + " " + LEVEL_LABELS[level] + " " + levelCounts[level]);
 badge.setTextColor(0xFFFFFFFF);
 badge.setTextSize(12f);
 badge.setGravity(Gravity.CENTER);
 badge.setPadding(dpToPx(10), 0, dpToPx(10), 0);
 styleBadge(badge, level, true);
 badge.setOnClickListener(new LogFilterClickListener(this, level, badge));
 LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
 badgeLp.rightMargin = dpToPx(6);
 containerLayout.addView(badge, badgeLp);
 }
 applyLevelFilter();
 // Replaces the no-match text set by applyLevelFilter when the file has no entries at all.
 if (lineCount == 0) emptyView.setText("（日志为空）");
 }

 /**
  * Scans the file once through a buffered stream, using a second reader for line heads that lie
  * outside the current buffer. An entry is a line that starts with a timestamp plus the lines
  * after it that lack one. Lines before the first timestamp form an entry of unknown level.
  * Progress is posted as a percentage at most every 300 ms, and cancellation returns null.
  */
 public final LineIndex buildLineIndex() throws IOException {
 final long fileSize = logFile.length();
 final GrowableArray line = new GrowableArray(4096, 10);
 final GrowableArray length = new GrowableArray(4096, 9);
 final GrowableByteArray level = new GrowableByteArray(); // unknown 用 -1 区分，真实等级仍只保存 0..4
 final int[] levelCounts = new int[5];
 final byte[] buffer = new byte[65536];
 final byte[] linePrefix = new byte[32];
 long readPos = 0;
 long segmentStart = 0;
 long lineStart = 0;
 int currentLevel = LEVEL_UNKNOWN;
 boolean segmentHasEntry = false;
 long lastProgressUpdate = 0;
 try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream(logFile), 65536);
 RandomAccessFile fileReader = new RandomAccessFile(logFile, "r")) {
 while (true) {
 int bytesRead = stream.read(buffer);
 // Stops once the stream is exhausted and no unterminated line remains.
 if (bytesRead <= 0 && lineStart >= readPos) break;
 // A last line without a newline is ended at the end of the file, like any other line.
 if (bytesRead <= 0) {
 buffer[0] = '\n';
 bytesRead = 1;
 }
 if (cancelled) return null;
 for (int i = 0; i < bytesRead; i++) {
 if (buffer[i] != '\n') {
 long pos = readPos + i;
 long sinceEntryStart = pos - segmentStart;
 // 条目长度达到 16 KB 时，在 UTF-8 码点边界处切分。
 if (sinceEntryStart >= 16384L && (buffer[i] & 192) != 128) {
 appendIndexEntry(line, length, level, levelCounts, segmentStart, pos, currentLevel);
 segmentHasEntry = true;
 segmentStart = pos;
 // lineStart moves with the split, so at the next newline the rest of the long line is checked for
 // a timestamp like a line of its own.
 lineStart = segmentStart;
 }
 continue;
 }
 long currentPos = readPos + i;
 int available;
 // A head that started in an earlier buffer is re-read from the file. Otherwise it is copied from
 // the buffer and topped up from the file if it runs past the buffer end.
 if (lineStart < readPos) {
 available = readBytesAt(linePrefix, 0, fileReader, lineStart, fileSize);
 } else {
 int bufferOffset = (int) (lineStart - readPos);
 available = Math.min(LINE_HEAD_BYTES, bytesRead - bufferOffset);
 if (available > 0) System.arraycopy(buffer, bufferOffset, linePrefix, 0, available);
 if (available < LINE_HEAD_BYTES) {
 available += readBytesAt(linePrefix, available, fileReader,
 lineStart + available, fileSize);
 }
 }
 // The head never reaches into the next line.
 available = (int) Math.min(available, currentPos - lineStart);
 boolean hasTimestamp = isTimestampPrefix(linePrefix, available);
 int levelAfterTime = -1;
 // The icon search covers at most 22 bytes after the timestamp, decoded as UTF-8; "[12:03:45] ❌
 // ..." gives level 0.
 if (hasTimestamp && available > 10) {
 String text = new String(linePrefix, 10, available - 10,
 StandardCharsets.UTF_8);
 for (int levelIndex = 0; levelIndex < LEVEL_LABELS.length; levelIndex++) {
 if (text.contains(LEVEL_ICONS[levelIndex])) {
 levelAfterTime = levelIndex;
 break;
 }
 }
 }
 if (!hasTimestamp && segmentHasEntry) {
 // 无时间戳的行并入当前条目；条目超过 2 KB 时在行首切分。
 if (lineStart - segmentStart >= 2048L) {
 appendIndexEntry(line, length, level, levelCounts, segmentStart, lineStart, currentLevel);
 segmentStart = lineStart;
 }
 } else {
 // A timestamped line closes the pending entry and opens a new one with its own level.
 if (segmentHasEntry && lineStart > segmentStart) {
 appendIndexEntry(line, length, level, levelCounts, segmentStart, lineStart, currentLevel);
 }
 currentLevel = levelAfterTime;
 segmentHasEntry = true;
 segmentStart = lineStart;
 }
 lineStart = currentPos + 1;
 }
 readPos += bytesRead;
 long now = System.currentTimeMillis();
 if (now - lastProgressUpdate >= 300L) {
 lastProgressUpdate = now;
 // The percentage is readPos against the file size, so 3 MiB of 12 MiB gives 25, capped at 100; an
 // empty file reports 100.
 final int progress = fileSize > 0 ? (int) Math.min(100, readPos * 100 / fileSize) : 100;
 mainHandler.post(new ProgressTask(this, progress, 2));
 }
 }
 }
 // The pending entry, which holds the last line, is closed at the end of the file. Its level is
 // unknown if no entry was ever opened.
 if (fileSize > segmentStart) {
 appendIndexEntry(line, length, level, levelCounts, segmentStart, fileSize, segmentHasEntry ? currentLevel : LEVEL_UNKNOWN);
 }
 // Arrays are trimmed to their used size before being handed over.
 return new LineIndex(Arrays.copyOf((long[]) line.data, line.size)
 , Arrays.copyOf((int[]) length.data, length.size)
 , Arrays.copyOf(level.data, level.size)
 , line.size
 , levelCounts);
 }

 /**
  * Scroll listener of the list. Kind 0 (the thumb updater) keeps the estimated offset and the
  * minimap in step with the rows and prefetches around the first row once it moved 16 rows; kind 1
  * binds and prefetches the visible rows once scrolling settles.
  */
 public static final class LineScrollListener extends RecyclerView.OnScrollListener {
 public final LogPanel panel;
 public final int kind;

 public LineScrollListener(LogPanel panel) {
 this(panel, 0);
 }

 public LineScrollListener(LogPanel panel, int kind) {
 this.panel = panel;
 this.kind = kind;
 }

 @Override
 public void onScrolled(RecyclerView rv, int dx, int dy) {
 if (kind != 0 || panel.cancelled || dy == 0) return;
 ScrollbarView bar = panel.minimapView;
 // While the thumb is dragged, the scrollbar itself sets scrollOffset.
 if (bar != null && bar.draggingVertical) return;
 // Adds the scroll delta to the estimated offset and clamps it to 0 and the maximum, avoiding a
 // full re-estimate on each frame.
 panel.scrollOffset = Math.max(0, Math.min(panel.maxScrollOffset(), panel.scrollOffset + dy));
 if (bar != null) bar.show();
 panel.invalidateMinimap();
 int first = panel.layoutManager.findFirstVisibleItemPosition();
 // Prefetches only after the first row has moved 16 rows from the last anchor: from anchor 100,
 // the next prefetch comes at 116 or 84.
 if (first != RecyclerView.NO_POSITION && Math.abs(first - panel.prefetchAnchor) >= 16) {
 panel.prefetchAnchor = first;
 prefetchAround(panel, first, dy > 0 ? 1 : -1);
 }
 }

 @Override
 public void onScrollStateChanged(RecyclerView rv, int newState) {
 if (kind != 1 || panel.cancelled) return;
 // When scrolling stops, rows still lacking text request their pages, and the visible window is
 // prefetched.
 if (newState == RecyclerView.SCROLL_STATE_IDLE) {
 panel.bindVisibleLines(true);
 panel.prefetchVisible();
 }
 }
 }

}
