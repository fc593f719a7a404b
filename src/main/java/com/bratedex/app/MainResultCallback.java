/*
 * Receives activity results for the main screen and branches on the request type fixed at
 * construction: 0 is a screen-capture permission result, 1 is a picked package to import, and any
 * other value is the destination chosen for an export. The export branch reads the scripts and
 * folder paths the activity stored before launching the picker. It guards the work with the
 * activity's exporting flag so that a second export is refused while the flag is set.
 */
package com.bratedex.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import androidx.core.content.ContextCompat;

import bundle.ExportBundle;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * MainActivity 的结果回调：0 截屏授权，1 导入脚本包，其余为导出到所选位置。
 */
public final class MainResultCallback 
        implements ActivityResultCallback {

    public final int requestType;
    public final MainActivity activity;

    public MainResultCallback(MainActivity activity, int requestType) {
        this.requestType = requestType;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object data) {
        int defaultIndex;
        switch(requestType){
            case 0:{
                ActivityResult result = (ActivityResult) data;
                defaultIndex = MainActivity.DEFAULT_INDEX;
                int resultCode = result.getResultCode();
                // On a granted result the projection data goes to DeviceService before the
                // foreground service is started; if a script is waiting for capture, a runnable is
                // posted 300 ms later. A refusal clears the waiting script.
                if (resultCode == Activity.RESULT_OK && result.getData() != null) {
                    DeviceService.grantProjection(result.getData(), resultCode);
                    Intent intent = new Intent(activity, DeviceService.class);
                    ContextCompat.startForegroundService(activity, intent);
                    Toast.makeText(activity, "屏幕截图已授权", Toast.LENGTH_SHORT).show();
                    if (activity.scriptAwaitingCapture != null) {
                        activity.uiHandler.postDelayed(new DelayedActionRunnable(activity, 3), 300);
                    }
                } else {
                    Toast.makeText(activity, "授权取消", Toast.LENGTH_SHORT).show();
                    activity.scriptAwaitingCapture = null;
                }
            }break;
            case 1:{
                Uri uri = (Uri) data;
                defaultIndex = MainActivity.DEFAULT_INDEX;
                // A null uri means no file was picked and nothing happens; read failures are
                // reported with the exception message.
                if (uri != null) {
                    try {
                        activity.showImportPreview(uri, RpkgArchive.readPackageSummary(activity, uri));
                    } catch (Exception e) {
                        Toast.makeText(activity, "无法读取包: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }break;
            default:{
                Uri target = (Uri) data;
                ArrayList exportList = activity.exportScripts;
                ArrayList folderPaths = activity.exportFolderPaths;
                // The stored selection is cleared before any check, so each selection is consumed
                // by one result, including a cancelled picker where target is null.
                activity.exportScripts = null;
                activity.exportFolderPaths = null;
                if (target == null) {
                } else if (exportList == null) {
                    Toast.makeText(activity, "导出信息已失效，请重新选择脚本", Toast.LENGTH_SHORT).show();
                } else {
                    ArrayList folders = folderPaths != null
                            ? folderPaths : new ArrayList();
                    AtomicBoolean pending = activity.exporting;
                    // compareAndSet claims the flag atomically; when it is already set, this
                    // export is dropped with a toast.
                    if (!pending.compareAndSet(false, true)) {
                        Toast.makeText(activity, "正在导出，请稍候", Toast.LENGTH_SHORT).show();
                    } else {
                        ExportBundle built;
                        try {
                            built = RpkgArchive.buildExport(activity, exportList, folders);
                        } catch (Exception e) {
                            // The flag is released on both failure paths here; after a successful
                            // hand-off to the executor this callback leaves it set.
                            pending.set(false);
                            Toast.makeText(activity, "导出失败: "
                                    + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()), Toast.LENGTH_LONG).show();
                            return;
                        }
                        Toast.makeText(activity, "正在导出…", Toast.LENGTH_SHORT).show();
                        try {
                            activity.ioExecutor.execute(new ExportWriteTask(activity, built, target, 5));
                        } catch (Exception e) {
                            pending.set(false);
                            Toast.makeText(activity, "导出失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }break;
        }
    }
}
