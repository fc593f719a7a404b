/*
 * Runs a foreground service that keeps a floating control window on screen above other apps. The
 * window is a round icon with a panel that starts hidden; the panel lists running scripts, holds
 * run and capture buttons, and shows the tail of the app log. onCreate builds the whole view tree
 * in code and attaches it to the window manager at the position saved in preferences. It then
 * wires listeners that are handed this service, and posts a refresh task on the main handler. The
 * refresh methods rebuild or patch the panel from ScriptEngine, ScriptStore and AppLogger, and
 * they must run on the main thread because they touch views. onDestroy cancels the refresh task
 * and detaches both the control window and any secondary overlay.
 */
package com.bratedex.app;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;

/**
 * Fields are public because the listener objects built in onCreate receive this service as a
 * constructor argument, so these views and flags make up the state shared between the service and
 * those listeners.
 */
public class FloatingControlService extends Service {
    public static final int NONE = 0;
    public WindowManager wm;
    public LinearLayout rootLayout, panelLayout, pathBar;
    public FrameLayout iconLayout;
    public LinearLayout runningList, actionRow, folderList;
    public ScrollView logScroll;
    public TextView logView, pathView, stopAllButton;
    /**
     * emptyShown records that runningList currently holds only the placeholder row, which lets
     * refreshRunningScripts skip rebuilding it; autoScroll and scrollPending decide whether
     * refreshLog schedules a scroll after replacing the log text.
     */
    public boolean panelExpanded = false, moved = false, emptyShown = false, autoScroll = true, scrollPending = false;
    public String currentPath = "";
    public final Stack pathStack = new Stack<>();

    public WindowManager.LayoutParams params;
    public Handler mainHandler;
    /**
     * Created at the end of onCreate, posted once on mainHandler, and removed from the handler in
     * onDestroy.
     */
    public androidx.activity.RepeatingTask refreshRunnable;
    public android.widget.FrameLayout overlayView;
    public android.view.WindowManager overlayWm;
    public float downX, downY;
    public int dragOffsetX, dragOffsetY;

    /**
     * Returning null means the service cannot be bound and is only started.
     */
    @Override public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final void onCreate() {
        super.onCreate();
        androidx.core.app.NotificationCompat.Builder notif =
                new androidx.core.app.NotificationCompat.Builder(this, "bratedex_service")
                .setContentTitle("BrateDex 悬浮窗")
                .setContentText("悬浮窗控制面板运行中")
                .setSmallIcon(R.drawable.ic_app_mark)
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_LOW)
                .setOngoing(true);
        // Promotes the service to the foreground with notification id 2; on Android 8 and later
        // the channel named in the builder must already be registered, or this call fails.
        startForeground(2, notif.build());
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        mainHandler = new Handler(Looper.getMainLooper());
        // The display density is truncated to an int, so a 2.75 density becomes 2, and every size
        // below is a whole multiple of that integer rather than of the exact density.
        int density = (int) getResources().getDisplayMetrics().density;
        // The icon diameter is a scaled 48 units; with density 3 this is 3 × 48 × 0.644 = 92.7,
        // truncated to 92 px, and the image inside is 75% of that, so 69 px.
        int iconDiameter = (int)(density * 48 * 0.644);

        // ═══ 本地常量 ═══
        int pad2 = density * 2;
        int pad4 = density * 4;
        int pad6 = density * 6;
        int pad8 = density * 8;
        int pad12 = density * 12;

        // ── 图标层 ──
        FrameLayout iconFrame = new FrameLayout(this);
        iconFrame.setLayoutParams(new LinearLayout.LayoutParams(iconDiameter, iconDiameter));
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        // Two semi-transparent stops, drawn top-left to bottom-right, so the icon stays
        // see-through over other apps.
        bg.setColors(new int[]{0xB32A303E, 0xB3161A22});
        bg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        bg.setOrientation(GradientDrawable.Orientation.TL_BR);
        iconFrame.setBackground(bg);
        ImageView iv = new ImageView(this);
        iv.setImageResource(R.drawable.ic_app_mark);
        int iconSize = (int)(iconDiameter * 0.75f);
        FrameLayout.LayoutParams iLp = new FrameLayout.LayoutParams(iconSize, iconSize);
        iLp.gravity = android.view.Gravity.CENTER;
        iconFrame.addView(iv, iLp);
        iconFrame.setElevation(pad4);
        iconLayout = iconFrame;

        // ── 展开面板 ──
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setLayoutParams(new LinearLayout.LayoutParams(density * 260, LinearLayout.LayoutParams.WRAP_CONTENT));
        panel.setPadding(pad12, pad8, pad12, pad8);
        GradientDrawable pBg = new GradientDrawable();
        pBg.setColor(0xEE2D2D2D);
        pBg.setCornerRadius(pad12);
        panel.setBackground(pBg);
        panel.setElevation(pad6);

        // ── 标题行 ──
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this);
        title.setText("BrateDex"); title.setTextColor(0xFFFFFFFF);
        title.setTextSize(14); title.setTypeface(null, android.graphics.Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // 全停按钮（默认隐藏）
        stopAllButton = new TextView(this);
        stopAllButton.setText("■ 全停"); stopAllButton.setTextColor(0xFFFF5252);
        stopAllButton.setTextSize(12); stopAllButton.setPadding(pad8, pad4, pad4, pad4);
        stopAllButton.setTextSize(12);
        stopAllButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams stopLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        stopLp.rightMargin = pad12;
        stopAllButton.setLayoutParams(stopLp);
        // The header and action controls all share ControlClickListener and differ only by the
        // integer code passed with this service, so each control needs its own code.
        stopAllButton.setOnClickListener(new ControlClickListener(this, 0));
        header.addView(stopAllButton);

        TextView closeButton = new TextView(this);
        closeButton.setText("✕"); closeButton.setTextColor(0xFF888888);
        closeButton.setTextSize(12); closeButton.setPadding(pad8, pad4, pad4, pad4);
        closeButton.setTextSize(15); closeButton.setTypeface(null, android.graphics.Typeface.BOLD);
        closeButton.setOnClickListener(new ControlClickListener(this, 1));
        header.addView(closeButton);
        panel.addView(header);

        // Dividers take the integer density, so each one is density px tall with 4 × density
        // margins above and below.
        panel.addView(createDivider(density));

        // ── 运行中脚本区 ──
        runningList = new LinearLayout(this); runningList.setOrientation(LinearLayout.VERTICAL);
        panel.addView(runningList);

        panel.addView(createDivider(density));

        // ── 操作按钮 ──
        actionRow = new LinearLayout(this); actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setGravity(android.view.Gravity.CENTER);

        LinearLayout runB = createActionButton("运行脚本", 0xFF4CAF50, density, R.drawable.ic_play);
        runB.setOnClickListener(new ControlClickListener(this, 2));
        actionRow.addView(runB, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        View ctSep = new View(this);
        ctSep.setBackgroundColor(0xFF444444);
        actionRow.addView(ctSep, new LinearLayout.LayoutParams(density, density * 20));

        LinearLayout captB = createActionButton("截图", 0xFF4FC1FF, density, R.drawable.ic_capture);
        captB.setOnClickListener(new ControlClickListener(this, 3));
        actionRow.addView(captB, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        panel.addView(actionRow);

        panel.addView(createDivider(density));

        // ── 日志 ──
        LinearLayout logHeader = new LinearLayout(this); logHeader.setOrientation(LinearLayout.HORIZONTAL);
        logHeader.setGravity(android.view.Gravity.CENTER_VERTICAL);
        TextView logTitle = new TextView(this);
        logTitle.setText("日志"); logTitle.setTextColor(0xFFAAAAAA);
        logTitle.setTextSize(11); logTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        logHeader.addView(logTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView clearB = new TextView(this);
        clearB.setText("清空"); clearB.setTextColor(0xFFFF5252);
        clearB.setTextSize(11); clearB.setPadding(pad4, pad2, pad2, pad2);
        clearB.setOnClickListener(new ControlClickListener(this, 4));
        logHeader.addView(clearB);
        panel.addView(logHeader);

        logScroll = new ScrollView(this);
        LinearLayout.LayoutParams lsp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, density * 100);
        lsp.topMargin = pad2;
        logScroll.setLayoutParams(lsp);
        logScroll.setBackgroundColor(0xFF1A1A1A);
        logScroll.setPadding(pad6, pad4, pad6, pad4);
        logView = new TextView(this);
        logView.setTextColor(0xFFAAAAAA); logView.setTextSize(10);
        logView.setTypeface(android.graphics.Typeface.MONOSPACE);
        logView.setText("等待执行...");
        logView.setOnLongClickListener(new ContextLongClickListener(this, 0));
        logScroll.addView(logView);
        panel.addView(logScroll);

        // Every scroll change of the log view, whether the user drags or code scrolls it, reaches
        // FloatingScrollListener, which is why refreshLog flags its own scrolls through scrollPending.
        logScroll.getViewTreeObserver().addOnScrollChangedListener(new FloatingScrollListener(this));

        panelLayout = panel;

        // ── 根布局 ──
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(iconLayout);
        root.addView(panelLayout);
        // The panel starts collapsed, so on first show only the icon is visible above it in the
        // vertical root.
        panelLayout.setVisibility(View.GONE);
        rootLayout = root;

        // The overlay type needs the draw-over-other-apps permission, or addView below throws;
        // FLAG_NOT_FOCUSABLE keeps key focus with the app underneath, while touches on the window
        // still arrive.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With TOP|START gravity, x and y are pixel offsets from the top-left corner, which is the
        // form stored in preferences.
        params.gravity = Gravity.TOP | Gravity.START;
        SharedPreferences prefs = getSharedPreferences("floating_prefs", MODE_PRIVATE);
        params.x = prefs.getInt("x", 0);
        // With no saved position, the window sits at the left edge, 200 × density px down; with
        // density 3 that is 600 px.
        params.y = prefs.getInt("y", density * 200);
        wm.addView(rootLayout, params);

        // The drag and tap handling is attached to the icon only, after addView, so the listener
        // can rely on params and the window already existing.
        iconFrame.setOnTouchListener(new FloatingTouchListener(this, density));

        refreshRunnable = new androidx.activity.RepeatingTask(13, this);
        mainHandler.post(refreshRunnable);
    }

    // ═══════ 收起面板，只显示图标 ═══════
    public final void collapsePanel() {
        // Only flips visibility and the flag, leaving window params alone, so the window shrinks
        // back to the icon at its current position.
        panelExpanded = false;
        panelLayout.setVisibility(View.GONE);
        iconLayout.setVisibility(View.VISIBLE);
    }

    // ═══════ 刷新日志 ═══════
    public final void refreshLog() {
        // Rebuilds the log text from scratch on every call, and shows only the newest 20 entries;
        // with 35 entries, start is 15 and indices 15 to 34 are printed, oldest first.
        if (logView == null) return;
        AppLogger logger = AppLogger.getInstance();
        java.util.ArrayList<LogEntry> list = logger.getEntries();
        if (list.isEmpty()) { logView.setText("等待执行..."); return; }
        int start = Math.max(0, list.size() - 20);
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < list.size(); i++) {
            LogEntry e = list.get(i);
            sb.append("[").append(AppLogger.formatTimestamp(e.time)).append("] ")
              .append(e.label).append(" ").append(e.message).append("\n");
        }
        // The flag is raised before the text changes, so the scroll events caused by the new
        // content arrive while it is set; with auto-scroll off it is lowered at once, otherwise it
        // is left for the posted FloatingControlRunnable.
        scrollPending = true;
        logView.setText(sb.toString());
        // Posting to the view's queue defers the scroll until after setText has been handled,
        // rather than scrolling against the old content height.
        if (autoScroll) logScroll.post(new FloatingControlRunnable(this, 0));
        else scrollPending = false;
    }

    /**
     * Rebuilds the folder browser for currentPath: the path bar, then subfolders, then scripts,
     * with a separator only between two non-empty groups and a placeholder when both are empty. It
     * writes into pathBar and folderList, so both must be set before it is called.
     */
    public final void refreshScriptList() {
        ScriptRepository store = ScriptRepository.getInstance(this);
        ArrayList<ScriptManager.FolderInfo> subfolders = store.listSubfolders(currentPath);
        ArrayList<ScriptManager.ScriptInfo> scripts = store.listScriptsInFolder(currentPath);

        // 本地常量
        int density = (int) getResources().getDisplayMetrics().density;
        int d2 = density * 2;
        int d4 = density * 4;
        int d10 = density * 10;
        int d20 = density * 20;

        // 路径栏
        pathBar.removeAllViews();
        // The back control exists only below the root, because an empty currentPath stands for the
        // top level.
        if (!currentPath.isEmpty()) {
            TextView back = new TextView(this);
            back.setText("◀ "); back.setTextColor(0xFF888888); back.setTextSize(14);
            back.setPadding(d4, d2, d4, d2);
            back.setOnClickListener(new ControlClickListener(this, 7));
            pathBar.addView(back);
        }
        // pathView is replaced on every call instead of updated, so any reference held from an
        // earlier call points at a view that is no longer attached.
        pathView = new TextView(this);
        pathView.setText(currentPath.isEmpty() ? "选择脚本运行" : currentPath);
        pathView.setTextColor(0xFFFFFFFF); pathView.setTextSize(14);
        pathView.setTypeface(null, android.graphics.Typeface.BOLD);
        pathView.setSingleLine(true); pathView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        pathBar.addView(pathView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        folderList.removeAllViews();

        // 子文件夹
        for (ScriptManager.FolderInfo f : subfolders) {
            int cnt = store.countScriptsInFolder(f.path);
            TextView tv = new TextView(this);
            // The count is shown only when positive, so a folder with 3 scripts reads "name  (3)"
            // and a folder with none shows just its name.
            tv.setText("📁 " + f.name + (cnt > 0 ? "  (" + cnt + ")" : ""));
            tv.setTextColor(0xFFFFCC80); tv.setTextSize(14);
            tv.setPadding(d4, d10, d4, d10);
            tv.setClickable(true);
            tv.setOnTouchListener(new TouchFeedbackListener(1));
            tv.setOnClickListener(new ClickListener(this, 7, f));
            folderList.addView(tv);
        }

        // 分隔线
        if (!subfolders.isEmpty() && !scripts.isEmpty()) {
            View sep = new View(this);
            sep.setBackgroundColor(0xFF333333);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, density / 2);
            lp.topMargin = lp.bottomMargin = d4;
            folderList.addView(sep, lp);
        }

        // 脚本列表
        for (ScriptManager.ScriptInfo s : scripts) {
            // Running state is read once per rebuild, so the dot and green colour show the state
            // at the moment of this call and do not change until it is called again.
            boolean running = ScriptEngine.isRunning(s.id);
            TextView tv = new TextView(this);
            tv.setText((running ? "● " : "  ") + s.name);
            tv.setTextColor(running ? 0xFF4CAF50 : 0xFFCCCCCC);
            tv.setTextSize(14);
            tv.setPadding(d4, d10, d4, d10);
            tv.setClickable(true);
            tv.setOnTouchListener(new TouchFeedbackListener(2));
            tv.setOnClickListener(new SharedClickListener(this, s, store, 2));
            folderList.addView(tv);
        }

        if (subfolders.isEmpty() && scripts.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("空文件夹");
            empty.setTextColor(0xFF666666); empty.setTextSize(13);
            empty.setGravity(android.view.Gravity.CENTER);
            empty.setPadding(d4, d20, d4, d20);
            folderList.addView(empty);
        }
    }

    // ═══════ 刷新运行中脚本（增量） ═══════
    public final void refreshRunningScripts() {
        // Updates the running list in place instead of clearing it, so rows persist between ticks
        // and only their text, tag and stop handler change.
        if (runningList == null) return;
        Map<String, ScriptEngine.RunningInfo> running = ScriptEngine.getRunningScripts();
        int density = (int) getResources().getDisplayMetrics().density;

        if (running.isEmpty()) {
            // When the placeholder is already the single child, nothing is touched; a fresh
            // placeholder is built only after a change or if something else was added.
            if (!emptyShown || runningList.getChildCount() != 1) {
                runningList.removeAllViews();
                TextView empty = new TextView(this);
                empty.setTag("empty");
                empty.setText("无运行中脚本"); empty.setTextColor(0xFF888888);
                empty.setTextSize(12); empty.setGravity(android.view.Gravity.CENTER);
                empty.setPadding(0, density * 6, 0, density * 6);
                runningList.addView(empty);
                emptyShown = true;
            }
            return;
        }
        // The placeholder must go before row reuse, because reuse casts each child to a
        // LinearLayout with three children.
        if (emptyShown) { runningList.removeAllViews(); emptyShown = false; }

        // existing is taken before trimming; with 3 rows and 2 running scripts the last row is
        // removed and idx 0 and 1 are reused, while with 1 row and 3 scripts row 0 is reused and
        // two rows are built.
        int existing = runningList.getChildCount();
        int needed = running.size();

        while (runningList.getChildCount() > needed)
            runningList.removeViewAt(runningList.getChildCount() - 1);

        int idx = 0;
        for (Map.Entry<String, ScriptEngine.RunningInfo> entry : running.entrySet()) {
            String id = entry.getKey();
            ScriptEngine.RunningInfo info = entry.getValue();
            // Elapsed time uses integer division, so a script started 12,500 ms ago shows "name
            // (12s)".
            long sec = (System.currentTimeMillis() - info.startTime) / 1000;
            String text = info.name + " (" + sec + "s)";

            LinearLayout row;
            // Rows are matched by position in the map's iteration order, not by script id, so a
            // reused row may now show a different script than it did last tick.
            if (idx < existing) {
                row = (LinearLayout) runningList.getChildAt(idx);
                // Child 1 is the name text; the build branch adds dot, name, then stop button, and
                // both this lookup and the one after the loop body depend on that order.
                TextView tv = (TextView) row.getChildAt(1);
                // The text is written only when it changed, which avoids needless relayout on
                // ticks where the seconds count stays the same.
                if (!text.equals(tv.getText().toString())) tv.setText(text);
            } else {
                row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                row.setPadding(0, density * 3, 0, density * 3);

                // 状态点
                int dot = density * 8;
                View dotV = new View(this);
                LinearLayout.LayoutParams dotP = new LinearLayout.LayoutParams(dot, dot);
                dotP.rightMargin = density * 6;
                dotV.setLayoutParams(dotP);
                GradientDrawable dotBg = new GradientDrawable();
                dotBg.setShape(GradientDrawable.OVAL);
                dotBg.setColor(0xFF4CAF50);
                dotV.setBackground(dotBg);
                row.addView(dotV);

                // 名称
                TextView tv = new TextView(this);
                tv.setText(text); tv.setTextColor(0xFFCCCCCC); tv.setTextSize(12);
                row.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                // 停止按钮
                TextView stopB = new TextView(this);
                stopB.setText("■"); stopB.setTextColor(0xFFFF5252);
                stopB.setTextSize(12); stopB.setPadding(dot, density * 2, density * 2, density * 2);
                row.addView(stopB);
                runningList.addView(row);
            }
            // The tag and the stop handler are reassigned on every pass, because a row reused by
            // position may now stand for another id.
            row.setTag(id);
            TextView stopB = (TextView) row.getChildAt(2);
            stopB.setOnClickListener(new ActionClickListener(0, id));
            idx++;
        }
    }

    // ═══════ 分隔线 ═══════
    public final View createDivider(int density) {
        View div = new View(this);
        div.setBackgroundColor(0xFF444444);
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, density);
        dp.topMargin = dp.bottomMargin = density * 4;
        div.setLayoutParams(dp);
        return div;
    }

    // ═══════ 操作按钮工厂 ═══════
    public final LinearLayout createActionButton(String text, int textColor, int density, int iconRes) {
        // Builds a vertical button with the icon over a bold label, on a transparent background
        // with rounded corners, and gives it touch feedback through TouchFeedbackListener(0); the
        // caller adds its own click listener.
        LinearLayout btn = new LinearLayout(this);
        btn.setOrientation(LinearLayout.VERTICAL);
        btn.setGravity(android.view.Gravity.CENTER);
        btn.setPadding(density * 4, density * 8, density * 4, density * 8);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x00000000);
        bg.setCornerRadius(density * 8);
        btn.setBackground(bg);
        btn.setOnTouchListener(new TouchFeedbackListener(0));

        ImageView icon = new ImageView(this);
        // If the resource fails to load, the exception is swallowed and the icon stays blank while
        // the label still shows.
        try { icon.setImageResource(iconRes); } catch (Exception ignored) {}
        int sz = 24 * density;
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(sz, sz);
        ilp.bottomMargin = density * 4;
        btn.addView(icon, ilp);

        TextView tv = new TextView(this);
        tv.setText(text); tv.setTextColor(textColor);
        tv.setTextSize(11); tv.setGravity(android.view.Gravity.CENTER);
        tv.setTypeface(null, android.graphics.Typeface.BOLD);
        btn.addView(tv);
        return btn;
    }

    // ═══════ 移除叠加窗口 ═══════
    public final void removeOverlayView() {
        // Acts only when both the view and its window manager are set, and clears overlayView
        // afterwards, so a second call does nothing; a failure to remove is ignored.
        if (overlayView != null && overlayWm != null) {
            try { overlayWm.removeView(overlayView); } catch (Exception ignored) {}
            overlayView = null;
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it, and in that case
     * onStartCommand may get a null intent, which this method does not read.
     */
    @Override public final int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }
    @Override public final void onDestroy() {
        // Callbacks are removed first, so no queued refresh runs against views that are being
        // detached.
        if (refreshRunnable != null) mainHandler.removeCallbacks(refreshRunnable);
        removeOverlayView();
        if (rootLayout != null && wm != null) { try { wm.removeView(rootLayout); } catch (Exception ignored) {} }
        super.onDestroy();
    }
}
