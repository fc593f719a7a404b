/*
 * Handles taps on the floating control panel, with each listener bound to one action code. The
 * picker overlay stores its path bar, folder list, window manager and root view on the service and
 * resets currentPath and pathStack before refreshScriptList runs. Back navigation pops that same
 * stack, and closing goes through removeOverlayView. Codes without a case, such as 6, do nothing.
 */
package com.bratedex.app;

import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

/**
 * The floating panel's controls, by code: 0 stops every script, 1 collapses the panel, 2 opens the
 * script picker overlay, 3 takes a screenshot with the window hidden, 4 clears the log, 5 closes
 * the picker, 7 goes back one folder in the picker.
 */
public final class ControlClickListener implements View.OnClickListener {
    public final FloatingControlService service;
    public final int code;

    public ControlClickListener(FloatingControlService service, int code) {
        this.service = service;
        this.code = code;
    }

    @Override
    public final void onClick(View v) {
        switch (code) {
            case 0:
                ScriptEngine.stopAll();
                AppLogger.getInstance().logInfo("已停止全部脚本");
                Toast.makeText(service, "已停止全部脚本", Toast.LENGTH_SHORT).show();
                // The log entry, the toast and the list refresh all follow the stop call.
                service.refreshRunningScripts();
                return;
            case 1:
                service.collapsePanel();
                return;
            case 2: {
                // One picker at a time; it starts at the top folder every time it opens.
                service.removeOverlayView();
                // Density is truncated to an int, so on a screen of density 2.75 every size below
                // is scaled by 2.
                int density = (int) service.getResources().getDisplayMetrics().density;
                FrameLayout overlay = new FrameLayout(service);
                overlay.setBackgroundColor(0x99000000);
                // A tap on the dimmed backdrop closes the picker through code 5.
                overlay.setOnClickListener(new ControlClickListener(service, 5));
                LinearLayout box = new LinearLayout(service);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setPadding(density * 12, density * 8, density * 12, density * 8);
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(0xF02D2D2D);
                bg.setCornerRadius(density * 12);
                box.setBackground(bg);
                // Taps inside the box must not reach the overlay, which would close it.
                box.setClickable(true);
                service.pathBar = new LinearLayout(service);
                service.pathBar.setOrientation(LinearLayout.HORIZONTAL);
                service.pathBar.setGravity(Gravity.CENTER_VERTICAL);
                box.addView(service.pathBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                ScrollView scroll = new ScrollView(service);
                service.folderList = new LinearLayout(service);
                service.folderList.setOrientation(LinearLayout.VERTICAL);
                scroll.addView(service.folderList);
                // The list is 320 dp tall and scrolls past that. The box is 280 dp wide and
                // centred.
                LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, density * 320);
                scrollLp.topMargin = density * 4;
                box.addView(scroll, scrollLp);
                FrameLayout.LayoutParams boxLp = new FrameLayout.LayoutParams(density * 280, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                overlay.addView(box, boxLp);
                // The overlay window covers the screen without taking key focus. This overlay type
                // needs the draw-over-apps permission.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                service.currentPath = "";
                service.pathStack.clear();
                // The list is filled before the window is added, so it has content when it
                // appears.
                service.refreshScriptList();
                // overlayView is assigned only after addView succeeds, so a failed add leaves it
                // unset and reports the error in a toast.
                service.overlayWm = service.wm;
                try {
                    service.overlayWm.addView(overlay, lp);
                    service.overlayView = overlay;
                } catch (Exception e) {
                    Toast.makeText(service, "无法显示脚本列表: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 3: {
                // The window is hidden so it is not in the picture; FloatingControlRunnable kind 1
                // waits 200 ms, captures off the main thread and posts the restore.
                if (service.rootLayout != null) service.rootLayout.setVisibility(View.INVISIBLE);
                new Thread(new FloatingControlRunnable(service, 1), "floating-capture").start();
                return;
            }
            case 4:
                // The logger's entries are cleared first, so the log redraws from an empty list.
                AppLogger.getInstance().clearEntries();
                service.refreshLog();
                return;
            case 5:
                service.removeOverlayView();
                return;
            case 7:
                // Back pops the previous folder. With an empty stack it returns to the top folder,
                // the same path the picker opens on.
                if (!service.pathStack.isEmpty()) {
                    service.currentPath = (String) service.pathStack.pop();
                } else {
                    service.currentPath = "";
                }
                service.refreshScriptList();
                return;
        }
    }
}
