/*
 * Runnable that packs the arguments of five different deferred jobs into the same five generic
 * fields and chooses the job in run() by kind, which each constructor fixes. Each constructor uses
 * its own field layout, and run() casts each field back to the type that constructor stored, so
 * changing one side without the other causes a ClassCastException. The jobs are a prompt dialog,
 * an HTTP request with one GET retry whose result goes through ApiClient.mainHandler, finishing a
 * log export, running a scheduled script, and loading data into the WebView.
 */
package com.bratedex.app;

import android.view.View;
import android.widget.Toast;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 多用途 Runnable，按 {@code kind} 区分具体场景：
 * - kind 0：Bridge.showPromptDialog 显示输入提示框
 * - kind 1：ApiClient.request 发起请求（GET 可重试一次），结果 post 回主线程回调
 * - kind 2：LogViewer 重置导出状态，分享生成的筛选日志或提示失败
 * - kind 3：通过 DeviceService 执行定时脚本
 * - kind 4：WebViewActivity 加载数据并更新地址栏
 */
public final class DeferredTask implements Runnable
{
    /**
     * Set only by the constructors, one value each; run() treats any value other than 0 to 3 as
     * the WebView load.
     */
    public final int kind;
    /**
     * What first to fourth and label hold depends on kind; see the matching constructor for the
     * layout.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final String label;

    /** kind=4 用的构造函数（webActivity, baseUrl, data, mimeType, encoding） */
    public DeferredTask(WebViewActivity activity, String baseUrl, String data, String mime, String encoding)
    {
        this.kind = 4;
        this.label = baseUrl;
        this.first = data;
        this.second = mime;
        this.third = activity;
        this.fourth = encoding;
    }

    /** kind=3 用的构造函数（store, task, content, scheduleStore, msg）*/
    public DeferredTask(ScriptRepository store, ScheduleManager.ScheduleTask task, String content, ScheduleStore scheduleStore, String msg)
    {
        // For kind 3, label carries the script content passed to runScript, and first carries the
        // message given to onTaskTriggered.
        this.kind = 3;
        this.second = store;
        this.third = task;
        this.label = content;
        this.fourth = scheduleStore;
        this.first = msg;
    }

    /** kind=0 用的构造函数（title, msg, callback, result, latch） */
    public DeferredTask(String title, String msg, String callback, AtomicReference result, CountDownLatch latch)
    {
        this.kind = 0;
        this.label = title;
        this.first = msg;
        this.second = callback;
        this.third = result;
        this.fourth = latch;
    }

    /** kind=1 用的构造函数（method, path, body, jwt, callback）*/
    public DeferredTask(String method, String path, JsonObject body, String jwt, ResultCallback callback)
    {
        // body is stored in third and jwt in second, which is the reverse of their parameter
        // order.
        this.kind = 1;
        this.label = method;
        this.first = path;
        this.third = body;
        this.second = jwt;
        this.fourth = callback;
    }

    /** kind=2 用的构造函数（panel, progress, logFile, label, result）*/
    public DeferredTask(LogPanel panel, CopyProgress progress, File logFile, String label, ExportSummary result)
    {
        this.kind = 2;
        this.first = panel;
        this.second = progress;
        this.third = logFile;
        this.label = label;
        this.fourth = result;
    }

    @Override
    public void run()
    {
        switch (this.kind)
        {
        case 0:
            ScriptEngine.Bridge.showPromptDialog((String) this.label, (String) this.first,
                    (String) this.second, (AtomicReference) this.third, (CountDownLatch) this.fourth);
            break;
        case 1:
        {
            String method = (String) this.label;
            String path = (String) this.first;
            JsonObject body = (JsonObject) this.third;
            String jwt = (String) this.second;
            ResultCallback callback = (ResultCallback) this.fourth;
            // Blocks this thread until the request returns; the retry sleep below blocks it too.
            ApiResult result = ApiClient.request(method, path, body, jwt);
            // 仅 GET 请求在结果可重试时，间隔 600ms 再重试 1 次
            if (result.retryable && "GET".equals(method))
            {
                // r runs from 1 to below 2, so at most two requests are made; a second retryable
                // result is still delivered as it is.
                int r = 1;
                while (r < 2)
                {
                    try
                    {
                        Thread.sleep(600L);
                    }
                    catch (InterruptedException e)
                    {
                        // Restores the interrupt flag and skips the retry, so the first result is
                        // delivered.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    result = ApiClient.request(method, path, body, jwt);
                    if (!result.retryable) break;
                    r++;
                }
            }
            JsonObject responseBody = result.data;
            String message = result.message;
            // The callback receives the data and message through a BackgroundTask posted to
            // ApiClient.mainHandler, not on this thread.
            ApiClient.mainHandler.post(new BackgroundTask(callback, responseBody, message, 1));
            break;
        }
        case 2:
        {
            // 重置导出状态并隐藏提示条
            LogPanel panel = (LogPanel) this.first;
            CopyProgress progress = (CopyProgress) this.second;
            File logFile = (File) this.third;
            String label = (String) this.label;
            ExportSummary result = (ExportSummary) this.fourth;
            // The export state is cleared before the cancel check, so a cancelled export also
            // leaves the panel idle with the hint hidden.
            panel.exporting = false;
            panel.exportState = null;
            panel.exportSize = 0;
            panel.hideHint();
            if (panel.cancelled || progress.cancelled) break;
            // A null, missing or zero-length file counts as failure; label, if non-null, is
            // appended to the toast.
            if (logFile == null || !logFile.exists() || logFile.length() == 0) {
                Toast.makeText(panel.activity, "生成筛选日志失败" + (label == null ? "" : "：" + label), Toast.LENGTH_LONG).show();
            } else {
                panel.shareLogFile(logFile, result);
            }
            break;
        }
        case 3:
        {
            ScriptRepository store = (ScriptRepository) this.second;
            ScheduleManager.ScheduleTask task = (ScheduleManager.ScheduleTask) this.third;
            ScheduleStore scheduleStore = (ScheduleStore) this.fourth;
            String msg = (String) this.first;
            int r = ScheduleReceiver.REQUEST_CODE;
            DeviceService instance = DeviceService.instance;
            // Without a running DeviceService the script neither runs nor has its run count
            // raised; only an error is logged.
            if (instance != null)
            {
                store.incrementRunCount(task.scriptId);
                instance.runScript(task.scriptId, "[定时] " + task.name, (String) this.label, null);
            }
            else
            {
                AppLogger.getInstance().logError("定时任务执行失败: 服务启动超时 [" + task.name + "]");
            }
            // Reached in both branches, whether or not the script ran.
            scheduleStore.onTaskTriggered(msg);
            break;
        }
        default:
        {
            WebViewActivity activity = (WebViewActivity) this.third;
            String baseUrl = (String) this.label;
            String data = (String) this.first;
            String mime = (String) this.second;
            String encoding = (String) this.fourth;
            // The bar is hidden and taken out of indeterminate mode before the load begins.
            activity.progressBar.setVisibility(View.GONE);
            activity.progressBar.setIndeterminate(false);
            activity.webView.loadDataWithBaseURL(baseUrl, data, mime, encoding, null);
            activity.currentUrl = baseUrl;
            if (!activity.urlEditText.isFocused()) activity.urlEditText.setText(baseUrl);
            break;
        }
        }
    }
}
