/*
 * Bundles the floating service's screenshot and log-scroll steps into one Runnable, with kind
 * choosing the step. Steps post further kinds to hand work between threads. Kind 1 sleeps and
 * captures, so it belongs off the main thread. It posts kind 3 to show the root layout again, then
 * saves the frame as a PNG, or posts kind 4 when the frame is blank, or the default kind when
 * capture fails. Kind 0 posts kind 2 onto the log scroll view, and kind 2 scrolls to the bottom
 * and clears scrollPending.
 */
package com.bratedex.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Runs one of the floating control service's screenshot and log steps, selected by kind.
public final class FloatingControlRunnable implements Runnable {

    public final int kind;
    public final FloatingControlService service;

    public FloatingControlRunnable(FloatingControlService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch(kind) {
            case 0:
                service.logScroll.post(new FloatingControlRunnable(service, 2));
                return;
            case 1:
                try {
                    // An interrupt during the pause is ignored and the capture still happens.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                ScreenCapturer cap = ScreenCapturer.getInstance(service);
                boolean ok = cap.captureWithLock();
                // Kind 3 is posted before the outcome is checked, so the root layout becomes
                // visible again on every path.
                service.mainHandler.post(new FloatingControlRunnable(service, 3));
                if (ok) {
                    Bitmap image = ScreenCapturer.getInstance(service).latestFrame;
                    // A successful capture with a null frame saves nothing and shows no message.
                    if (image != null)
                        if (ScreenCapturer.getInstance(service).isBlankScreen()) {
                            AppLogger.getInstance().logError("截图内容为空白，未保存");
                            service.mainHandler.post(new FloatingControlRunnable(service, 4));
                        } else {
                            try {
                                File dir = new File(service.getExternalFilesDir(null), "images");
                                if (!dir.exists())
                                    dir.mkdirs();
                                // The pattern holds month, day, hours, minutes and seconds with no
                                // year. Two captures in the same second therefore get the same
                                // name, and the later one overwrites the earlier.
                                String ts = (new SimpleDateFormat("MMdd_HHmmss", Locale.getDefault())).format(new Date());
                                File file = new File(dir, "sc_" + ts + ".png");
                                FileOutputStream fos = new FileOutputStream(file);
                                image.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fos);
                                fos.close();
                                // The success toast and the failure report (kind 8) are both
                                // posted to mainHandler, because this branch runs on the capture
                                // thread.
                                service.mainHandler.post(new UiTaskRunnable(service, 7, file));
                                AppLogger.getInstance().logInfo("截图已保存: " + file.getAbsolutePath());
                            } catch (Exception e) {
                                service.mainHandler.post(new UiTaskRunnable(service, 8, e));
                            }
                        }
                } else {
                    service.mainHandler.post(new FloatingControlRunnable(service, 5));
                }
                return;
            case 2:
                service.logScroll.fullScroll(View.FOCUS_DOWN);
                // scrollPending is cleared only once the scroll has actually run.
                service.scrollPending = false;
                return;
            case 3:
                View root = service.rootLayout;
                if (root != null)
                    root.setVisibility(View.VISIBLE);
                return;
            case 4:
                Toast.makeText(service, "截图为空白，请重试", Toast.LENGTH_SHORT).show();
                return;
            default:
                Toast.makeText(service, "截图失败，请重新授权屏幕截图", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(service, SettingsActivity.class);
                // The flag is required to start an activity from a Service context, which has no
                // task of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                service.startActivity(intent);
                return;
        }
    }
}
