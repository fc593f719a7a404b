/*
 * Runs user scripts inside a foreground service and owns the one screen-capture grant and
 * projection that scripts share. runScript stops any engine already holding the same id, opens a
 * fresh per-run log file, registers a new ScriptEngine and hands it a finish callback. The engine
 * map drives the ongoing notification, which log entries also update when at most one script runs.
 * The projection is built lazily from a static grant through initProjection, handed to the shared
 * ScreenCapturer, and torn down by releaseProjection, which is called when a new grant arrives or
 * the service is destroyed.
 */
package com.bratedex.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceService extends Service implements LogListener {
    public static DeviceService instance;
    public static int projectionResultCode;
    public static Intent projectionIntent;

    /**
     * With no live service the grant is only stored, and onStartCommand builds the projection
     * later. Otherwise it is stored under the service's lock, the same monitor the synchronized
     * projection methods use, and the current projection is released so the next getProjection
     * builds one from the new grant.
     */
    public static void grantProjection(Intent data, int resultCode) {
        DeviceService svc = instance;
        if (svc == null) {
            projectionResultCode = resultCode;
            projectionIntent = data;
            return;
        }
        synchronized (svc) {
            projectionResultCode = resultCode;
            projectionIntent = data;
            svc.releaseProjection();
        }
    }
    /**
     * Keyed by script id, so at most one engine runs per id; the map's size picks the notification
     * text.
     */
    public final ConcurrentHashMap<String, ScriptEngine> engines = new ConcurrentHashMap<>();
    public Handler handler;

    public volatile MediaProjection projection;
    public MediaProjection.Callback projectionCallback;
    public volatile boolean projectionStale = false;
    public ScreenRecorder screenRecorder;
    public NotificationManager notificationManager;
    public long lastNotifyTime = 0;
    public String lastNotification = null;

    @Override
    public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Notification id 1 is shared with showNotification, so later updates replace this
        // foreground notification instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "bratedex_service");
        builder.setContentTitle("BrateDex 运行中");
        builder.setContentText("脚本执行服务已启动");
        builder.setSmallIcon(android.R.drawable.ic_media_play);
        builder.setContentIntent(pendingIntent);
        Intent stopIntent = new Intent("com.bratedex.app.STOP_ALL");
        // Restricting the stop broadcast to this package keeps other apps from receiving it.
        stopIntent.setPackage(getPackageName());
        PendingIntent stopPending = PendingIntent.getBroadcast(this, 1, stopIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(android.R.drawable.ic_media_pause, "停止全部", stopPending);
        builder.setOngoing(true);
        startForeground(1, builder.build());
        AppLogger.getInstance().addListener(this);

        // START_STICKY asks the system to restart the service; if a grant is still held in the
        // static fields, the projection is rebuilt here.
        if (projectionIntent != null) {
            initProjection();
        }
        return START_STICKY;
    }

    public final void runScript(String scriptId, String scriptName, String code, Runnable onFinish) {
        // Rerunning the same id stops the previous run first, so two engines never share an id.
        ScriptEngine old = engines.remove(scriptId);
        if (old != null) old.stop();
        // The in-memory log is cleared only when nothing else is running, so a concurrent script's
        // entries survive.
        if (engines.isEmpty()) {
            AppLogger.getInstance().clearEntries();
        }
        // 为本次执行创建日志文件，并只保留最新的 50 个
        AppLogger logger = AppLogger.getInstance();
        try {
            File logDir = new File(getExternalFilesDir(null), "script_logs");
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            // Every character outside ASCII letters, digits and CJK ideographs becomes an
            // underscore, so "My Script!" becomes "My_Script_", which is then cut to at most 20
            // characters.
            String safeName = scriptName.replaceAll("[^a-zA-Z0-9\\u4e00-\\u9fff]", "_");
            if (safeName.length() > 20) {
                safeName = safeName.substring(0, 20);
            }
            File logFile = new File(logDir, "log_" + stamp + "_" + safeName + ".txt");
            try (Writer writer = new FileWriter(logFile, false)) {
                writer.write("脚本: " + scriptName + "\n");
                writer.write("时间: "
                        + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()) + "\n");
                // Writes a separator line under the header.
                writer.write("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
            }
            logger.logFiles.put(scriptName, logFile);
            File[] files = logDir.listFiles();
            // Files are sorted oldest first by lastModified and the surplus is deleted; with 53
            // files, indices 0 to 2 are removed and the newest 50 remain.
            if (files != null && files.length > 50) {
                Arrays.sort(files, (first, second) -> Long.compare(first.lastModified(), second.lastModified()));
                for (int i = 0; i < files.length - 50; i++) {
                    files[i].delete();
                }
            }
        } catch (Exception ignored) {}
        AppLogger active = AppLogger.getInstance();
        // If file creation failed, this lookup yields whatever was stored earlier under the same
        // name, or null; currentFile takes that value either way, but logFile is only replaced
        // when a file exists.
        File activeLog = (File) active.logFiles.get(scriptName);
        active.currentFile.set(activeLog);
        if (activeLog != null) {
            active.logFile = activeLog;
        }
        boolean isTimer = scriptName.startsWith("[定时]");
        if (isTimer) {
            AppLogger.getInstance().logInfo("定时触发: " + scriptName);
        }
        AppLogger.getInstance().logInfo("开始执行: " + scriptName);
        final long startTime = System.currentTimeMillis();
        ScriptEngine engine = new ScriptEngine(this);
        engines.put(scriptId, engine);
        engine.execute(scriptId, scriptName, code,
                new ScriptFinishRunnable(this, startTime, scriptName, scriptId, engine, onFinish));
        // After execute, so the new engine and its RunningInfo are counted ("正在执行: name").
        refreshNotificationStatus();
    }

    // ===================== MediaProjection 管理 =====================

    public final synchronized MediaProjection getProjection() {
        return (projection != null && !projectionStale) || initProjection() ? projection : null;
    }

    /** 获取共享的录屏工具（懒初始化） */
    public final ScreenRecorder getScreenRecorder() {
        if (screenRecorder == null) {
            screenRecorder = new ScreenRecorder(this);
        }
        return screenRecorder;
    }

    /**
     * Needs a stored grant. Returns true at once for a live, non-stale projection and releases a
     * stale one before asking the system for a new one.
     */
    public final synchronized boolean initProjection() {
        if (projectionIntent == null) {
            AppLogger.getInstance().logError("未获取屏幕截图授权，请先在菜单中授权");
            return false;
        }
        if (projection != null && !projectionStale) return true;
        if (projection != null) {
            releaseProjection();
        }
        try {
            MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            projection = mpm.getMediaProjection(projectionResultCode, projectionIntent);
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : "unknown";
            AppLogger.getInstance().logError("MediaProjection 异常: " + msg);
            // When the grant is reported as already used, both grant fields are cleared, so later
            // calls fail fast until the user grants capture again.
            if (msg.contains("already started")) {
                AppLogger.getInstance().logError("投影已被占用，请从菜单重新授权屏幕截图");
                projectionIntent = null;
                projectionResultCode = 0;
            }
            return false;
        }
        if (projection == null) {
            AppLogger.getInstance().logError("MediaProjection 获取失败，请重新授权屏幕截图");
            projectionIntent = null;
            projectionResultCode = 0;
            return false;
        }
        projectionStale = false;
        MediaProjection current = projection;
        // The callback is registered on the main-looper handler created in onCreate.
        projectionCallback = new ProjectionCallback(this, current);
        current.registerCallback(projectionCallback, handler);

        // 提前创建 VirtualDisplay 并暂停
        ScreenCapturer capturer = ScreenCapturer.getInstance(this);
        // A virtual display built for an older projection is dropped before the capturer is
        // pointed at the new one.
        if (capturer.projection != current) capturer.releaseVirtualDisplay();
        capturer.projection = current;
        capturer.ensureHandlerThread();
        // The virtual display is created up front; on Android 9 and later its surface is detached
        // so it stays idle until a capture needs it.
        if (capturer.ensureVirtualDisplay() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try { capturer.virtualDisplay.setSurface(null); } catch (Exception ignored) {}
        }

        AppLogger.getInstance().logInfo("屏幕截图服务就绪");
        return true;
    }

    /**
     * Fields are cleared before stop() runs, so anything reading projection afterwards sees null
     * and builds a fresh one. The callback is unregistered before stop(), and each call is guarded
     * so teardown always reaches the capturer cleanup.
     */
    public final synchronized void releaseProjection() {
        MediaProjection toRelease = projection;
        if (toRelease == null) return;
        MediaProjection.Callback oldCallback = projectionCallback;
        projection = null;
        projectionCallback = null;
        projectionStale = false;
        if (oldCallback != null) {
            try { toRelease.unregisterCallback(oldCallback); } catch (Exception ignored) {}
        }
        try {
            toRelease.stop();
        } catch (Exception ignored) {}
        // 清理 ScreenCapturer 的虚拟显示和投影引用
        ScreenCapturer capturer = ScreenCapturer.getInstance(this);
        capturer.releaseVirtualDisplay();
        capturer.projection = null;
    }

    // ===================== 通知管理 =====================

    public final void refreshNotificationStatus() {
        // Counts give three texts: 0 shows the idle line, 1 shows the running script's name, 3
        // shows "3 个脚本同时运行中".
        int count = engines.size();
        if (count == 0) {
            showNotification("脚本执行服务已启动");
        } else if (count == 1) {
            java.util.Map.Entry<String, ScriptEngine> entry = engines.entrySet().iterator().next();
            // The name comes from the engine's RunningInfo looked up by id, which is why runScript
            // refreshes only after execute; "脚本" is the fallback.
            ScriptEngine.RunningInfo ri = ScriptEngine.getRunningScripts().get(entry.getKey());
            showNotification("正在执行: " + ((ri != null) ? ri.name : "脚本"));
        } else {
            showNotification(count + " 个脚本同时运行中");
        }
    }

    @Override
    public final void onLogEntryAdded(LogEntry record) {
        if (record == null) return;
        // With several scripts running, the count summary is kept instead of individual log lines.
        if (engines.size() <= 1) {
            String msg = record.label + " " + record.message;
            // Entries arriving within 300 ms of the last shown update are dropped rather than
            // queued.
            if (SystemClock.elapsedRealtime() - lastNotifyTime >= 300) {
                showNotification(msg);
            }
        }
    }

    public final void showNotification(String text) {
        if (text == null) text = "";
        // Text longer than 200 characters keeps its first 200 and gains an ellipsis.
        if (text.length() > 200) text = text.substring(0, 200) + "…";
        // 内容未变则不更新通知
        if (text.equals(lastNotification)) return;
        lastNotification = text;
        lastNotifyTime = SystemClock.elapsedRealtime();

        try {
            PendingIntent pi = PendingIntent.getActivity(
                    this, 0, new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "bratedex_service");
            builder.setContentTitle("BrateDex");
            builder.setContentText(text);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(text);
            builder.setStyle(style);
            builder.setSmallIcon(android.R.drawable.ic_media_play);
            builder.setContentIntent(pi);
            Intent stopIntent = new Intent("com.bratedex.app.STOP_ALL");
            stopIntent.setPackage(getPackageName());
            PendingIntent stopPending = PendingIntent.getBroadcast(this, 1, stopIntent, PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(android.R.drawable.ic_media_pause, "停止全部", stopPending);
            builder.setOngoing(true);
            Notification notification = builder.build();
            // Any failure while building or posting is swallowed, but lastNotification is already
            // updated, so the same text is not retried.
            notificationManager.notify(1, notification);
        } catch (Exception ignored) {}
    }

    @Override
    public final void onDestroy() {
        // The listener is removed first so log entries written during teardown no longer touch the
        // notification.
        try { AppLogger.getInstance().removeListener(this); } catch (Exception ignored) {}
        // 清理：录屏 + 所有脚本 + 投影
        if (screenRecorder != null && screenRecorder.isRecording()) {
            try { screenRecorder.stopRecording(); } catch (Exception ignored) {}
        }
        // Each engine is stopped separately, so one failure does not prevent the others from
        // stopping.
        for (ScriptEngine engine : engines.values()) {
            try { engine.stop(); } catch (Exception ignored) {}
        }
        engines.clear();
        releaseProjection();
        // 清理 ScreenCapturer 单例
        try { ScreenCapturer.getInstance(this).release(); } catch (Exception ignored) {}
        // Clearing the static reference makes grantProjection store later grants instead of
        // calling into this destroyed service.
        instance = null;
        super.onDestroy();
    }

}
