/*
 * Sets up the whole process: onCreate registers the notification channel, creates the images
 * folder, imports sample scripts into an empty ScriptRepository, installs a crash handler that
 * passes on to the previous one, sets the API error listener, tracks the foreground Activity
 * through lifecycle callbacks, reschedules stored tasks and starts a crash-report thread.
 * writeLifecycleLog is the one sink that the crash handler, the lifecycle callbacks and
 * onTrimMemory all append to in files/lifecycle.log. currentActivity and appContext are static, so
 * other code reads them without holding this object; appContext stays null until onCreate has run.
 */
package com.bratedex.app;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;

public class BrateDexApp extends Application {

    /**
     * Set on create and on resume, and cleared on pause or destroy only when that same instance is
     * leaving, so it can be null between one Activity pausing and the next resuming.
     */
    public static Activity currentActivity;
    public static Context appContext;
    public long lastExpiryToastTime = 0L;

    // 追加写入生命周期日志，超过 64KB 时重新开始
    public static void writeLifecycleLog(android.content.Context ctx, String entry) {
        // Locking on the class object serialises every caller in this process, so one entry's size
        // check, delete and append never interleave with another's.
        synchronized (BrateDexApp.class) {
            try {
                java.io.File f = new java.io.File(ctx.getFilesDir(), "lifecycle.log");
                // The cap is checked before writing: a 70,000-byte file exceeds 65,536, is
                // deleted, and the entry being written becomes the first line of a new file, so
                // the log can run slightly past 64 KB and is then restarted rather than trimmed.
                if (f.exists() && f.length() > 64 * 1024) f.delete();
                // Append mode adds to an existing file, and try-with-resources closes the writer;
                // any Throwable is caught, so a failed log write never reaches the caller.
                try (java.io.FileWriter fw = new java.io.FileWriter(f, true)) {
                    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
                    fw.write(sdf.format(new java.util.Date()) + " " + entry + "\n");
                }
            } catch (Throwable ignored) {}
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        // 创建通知渠道
        NotificationChannel channel = new NotificationChannel(
                "bratedex_service",
                "BrateDex 服务",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("BrateDex 脚本执行服务");
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(channel);

        // 应用启动时自动创建图片目录
        File imgDir = new File(getExternalFilesDir(null), "images");
        if (!imgDir.exists()) imgDir.mkdirs();

        // 首次安装：导入全部内置示例脚本
        ScriptRepository repository = ScriptRepository.getInstance(this);
        // The test is an empty repository, not a first-run flag, so if the user deletes every
        // script the samples are imported again on the next process start.
        if (repository.getScripts().isEmpty()) {
            repository.addFolder("示例脚本", "");
            String[] names = {
                "OCR 文字识别并点击","OCR 文字识别","界面节点分析工具",
                "HTTP获取本机IP","获取内部所有文件","查看全部模板图片",
                "自动签到","连续点击","滑动浏览",
                "找色","找图","自定义请求头访问网页"
            };
            for (String name : names) {
                String path = "scripts/" + name + ".js";
                String src;
                try (java.io.InputStream is = getAssets().open(path);
                     java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(is, "UTF-8"))) {
                    StringBuilder sb = new StringBuilder(); String line;
                    // readLine strips line endings, so lines are rejoined with '\n', CRLF assets
                    // are normalised, and there is no trailing newline.
                    while ((line = br.readLine()) != null) { if (sb.length() > 0) sb.append('\n'); sb.append(line); }
                    src = sb.toString();
                } catch (Exception e) { src = null; }
                // A missing, unreadable or empty asset is skipped silently, and the remaining
                // names are still imported.
                if (src != null && !src.isEmpty()) repository.addScript(name, src, "示例脚本");
            }
        }

        // 全局崩溃捕获
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is captured before it is replaced; the new one writes to
        // AppLogger, the lifecycle log and a crash file first and delegates last, because the
        // previous handler normally ends the process.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // 记录崩溃日志
            AppLogger.getInstance().logError("[" + t.getName() + "] " + e.getMessage()
                    + "\n" + android.util.Log.getStackTraceString(e));
            writeLifecycleLog(BrateDexApp.this, "💥 UncaughtException 线程=" + t.getName() + " " + e.getMessage());
            // 写入崩溃文件 files/crash/crash_*.txt（日志页与上报读取）
            CrashLogActivity.writeCrashFile(BrateDexApp.this, t, e);
            // 调用默认处理器（让系统正常处理，不吞掉异常）
            if (defaultHandler != null) defaultHandler.uncaughtException(t, e);
        });

        // API 登录/会员失效回调
        // 登录过期：ApiClient 在主线程投递 UiTaskRunnable 1，清除本地登录状态并提示
        ApiClient.errorListener = new MultiCallbackHandler(0, this);

        // 注册 Activity 生命周期回调
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(android.app.Activity activity, android.os.Bundle bundle) {
                // The hash values let the create, pause and stop entries for one instance be
                // matched in the log.
                currentActivity = activity;
                String msg = "▶️ Activity创建 " + activity.getClass().getSimpleName()
                        + " hash=" + System.identityHashCode(activity)
                        + " currentActivityHash=" + System.identityHashCode(currentActivity);
                AppLogger.getInstance().logInfo(msg);
                writeLifecycleLog(BrateDexApp.this, msg);
            }
            @Override public void onActivityStarted(android.app.Activity activity) { }
            @Override public void onActivityResumed(android.app.Activity activity) {
                // Resume sets it again, so returning to an Activity that was only paused makes it
                // current, even though onActivityCreated does not run a second time.
                currentActivity = activity;
                AppLogger.getInstance().logInfo("▶️ Activity恢复 " + activity.getClass().getSimpleName());
            }
            @Override public void onActivityPaused(android.app.Activity activity) {
                // 仅当暂停的是当前 Activity 时清空
                if (currentActivity == activity) currentActivity = null;
                // Pauses go only to lifecycle.log, not to AppLogger.
                writeLifecycleLog(BrateDexApp.this, "⏸️  Activity暂停 " + activity.getClass().getSimpleName()
                        + " hash=" + System.identityHashCode(activity));
            }
            @Override public void onActivityStopped(android.app.Activity activity) {
                String msg = "⏹️  Activity停止 " + activity.getClass().getSimpleName()
                        + " hash=" + System.identityHashCode(activity)
                        + (activity.isFinishing() ? " [finish]" : " [destroy]");
                AppLogger.getInstance().logInfo(msg);
                writeLifecycleLog(BrateDexApp.this, msg);
            }
            @Override public void onActivityDestroyed(android.app.Activity activity) {
                // Uses the same identity check as pause, so destroying a background Activity
                // leaves the current one in place.
                if (currentActivity == activity) currentActivity = null;
            }
            @Override public void onActivitySaveInstanceState(android.app.Activity activity, android.os.Bundle bundle) { }
        });

        // 记录进程启动
        String startLog = "BrateDex 进程启动 (pid=" + android.os.Process.myPid() + ")";
        AppLogger.getInstance().logInfo(startLog);
        writeLifecycleLog(BrateDexApp.this, startLog);

        // App 启动时重新调度所有定时任务
        ScheduleStore.getInstance(this).rescheduleAll();

        // 后台上报崩溃日志
        Context applicationContext = getApplicationContext();
        // The upload work runs off the main thread under the name crash-report; as a daemon thread
        // it does not keep the VM waiting at shutdown.
        Thread crashThread = new Thread(new BackgroundTaskRunnable(2, applicationContext), "crash-report");
        crashThread.setDaemon(true);
        crashThread.start();
    }

    // 内存压力回调：记录日志
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        String msg = "内存压力回调 onTrimMemory level=" + level;
        // TRIM_MEMORY_RUNNING_CRITICAL is 15, so level 15 and every higher level, including
        // background levels such as 80 (TRIM_MEMORY_COMPLETE), are logged as warnings; levels 5
        // and 10 are logged as info.
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            AppLogger.getInstance().logWarning(msg);
        } else {
            AppLogger.getInstance().logInfo(msg);
        }
        writeLifecycleLog(BrateDexApp.this, msg);
    }

}
