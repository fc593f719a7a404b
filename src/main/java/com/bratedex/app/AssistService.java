package com.bratedex.app;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 本应用的无障碍服务：手势（点击、长按、滑动）、全局键（返回、主页）、输入文字、滚动，
 * 以及当前界面的节点树（按文字 / id / 描述 / 类名查找、导出）。脚本经 ScriptEngine.Bridge 调用。
 */
public class AssistService extends AccessibilityService {
    public static volatile AssistService instance;

    /** 选择器种类：text()、id()、desc()、className()。 */
    public static final int BY_TEXT = 0;
    public static final int BY_ID = 1;
    public static final int BY_DESC = 2;
    public static final int BY_CLASS = 3;

    public volatile String currentPackage = "";
    public volatile String currentActivity = "";

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        AppLogger.getInstance().logInfo("无障碍服务已连接");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        if (event.getPackageName() != null) currentPackage = event.getPackageName().toString();
        // 只记录真正的 Activity 切换（对话框、弹出层的类名不是 Activity）
        if (event.getClassName() != null) {
            String cls = event.getClassName().toString();
            if (!cls.startsWith("android.widget.") && !cls.startsWith("android.view.")) currentActivity = cls;
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /** 服务未开启时记一条错误并返回 null，脚本函数据此返回 false / null。 */
    public static AssistService require() {
        AssistService s = instance;
        if (s == null) AppLogger.getInstance().logError("无障碍服务未开启，请在设置中开启");
        return s;
    }

    // ===================== 手势 =====================

    /** 按路径做一次手势，等到完成（最多 duration + 1 秒）。 */
    public boolean gesture(Path path, long duration) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            AppLogger.getInstance().logError("手势需要 Android 7.0 以上");
            return false;
        }
        GestureDescription gd = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0, Math.max(1, duration)))
                .build();
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean done = new AtomicBoolean(true);
        boolean sent = dispatchGesture(gd, new GestureCallback(done, latch), null);
        if (!sent) {
            AppLogger.getInstance().logError("手势发送失败");
            return false;
        }
        try {
            latch.await(duration + 1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return done.get();
    }

    public boolean press(int x, int y, long duration) {
        Path p = new Path();
        p.moveTo(Math.max(0, x), Math.max(0, y));
        return gesture(p, duration);
    }

    public boolean click(int x, int y) {
        return press(x, y, 50);
    }

    public boolean longClick(int x, int y) {
        return press(x, y, 600);
    }

    public boolean swipe(int x1, int y1, int x2, int y2, long duration) {
        Path p = new Path();
        p.moveTo(Math.max(0, x1), Math.max(0, y1));
        p.lineTo(Math.max(0, x2), Math.max(0, y2));
        return gesture(p, duration);
    }

    /** 防检测点击：落点在半径 radius 内随机偏移，按下时长 40~120 ms 随机。 */
    public boolean safeClick(int x, int y, int radius) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        return press(x + jitter(r, radius), y + jitter(r, radius), r.nextLong(40, 121));
    }

    public boolean safeLongClick(int x, int y, int radius) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        return press(x + jitter(r, radius), y + jitter(r, radius), r.nextLong(600, 901));
    }

    public static int jitter(ThreadLocalRandom r, int radius) {
        return radius <= 0 ? 0 : r.nextInt(-radius, radius + 1);
    }

    /** 拟人滑动：二次贝塞尔曲线（控制点偏离直线），时长上下浮动 15%。 */
    public boolean smartSwipe(int x1, int y1, int x2, int y2, long duration) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        double len = Math.hypot(x2 - x1, y2 - y1);
        double bend = len * 0.1 * (r.nextBoolean() ? 1 : -1) * r.nextDouble(0.3, 1.0);
        // 控制点在中点的法线方向上
        float cx = (float) ((x1 + x2) / 2.0 - (y2 - y1) / Math.max(1, len) * bend);
        float cy = (float) ((y1 + y2) / 2.0 + (x2 - x1) / Math.max(1, len) * bend);
        Path p = new Path();
        p.moveTo(Math.max(0, x1), Math.max(0, y1));
        p.quadTo(Math.max(0, cx), Math.max(0, cy), Math.max(0, x2), Math.max(0, y2));
        long d = Math.max(50, (long) (duration * r.nextDouble(0.85, 1.15)));
        return gesture(p, d);
    }

    // ===================== 全局键、输入、滚动 =====================

    public boolean back() {
        return performGlobalAction(GLOBAL_ACTION_BACK);
    }

    public boolean home() {
        return performGlobalAction(GLOBAL_ACTION_HOME);
    }

    /** 在有输入焦点的（没有则第一个可编辑的）输入框里设置文字。 */
    public boolean inputText(String text) {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) return false;
        AccessibilityNodeInfo target = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        if (target == null || !target.isEditable()) {
            List<AccessibilityNodeInfo> all = new ArrayList<>();
            collect(root, all);
            target = null;
            for (AccessibilityNodeInfo n : all) {
                if (n.isEditable()) {
                    target = n;
                    break;
                }
            }
        }
        if (target == null) {
            AppLogger.getInstance().logWarning("没有找到输入框");
            return false;
        }
        Bundle args = new Bundle();
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        return target.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
    }

    /** 让第一个可滚动的节点滚一屏；没有可滚动节点时用屏幕中部的滑动代替。 */
    public boolean scroll(boolean forward) {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root != null) {
            List<AccessibilityNodeInfo> all = new ArrayList<>();
            collect(root, all);
            for (AccessibilityNodeInfo n : all) {
                if (n.isScrollable()) {
                    return n.performAction(forward ? AccessibilityNodeInfo.ACTION_SCROLL_FORWARD : AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
                }
            }
        }
        int w = getResources().getDisplayMetrics().widthPixels;
        int h = getResources().getDisplayMetrics().heightPixels;
        return forward ? swipe(w / 2, h * 3 / 4, w / 2, h / 4, 300) : swipe(w / 2, h / 4, w / 2, h * 3 / 4, 300);
    }

    // ===================== 节点 =====================

    public static void collect(AccessibilityNodeInfo node, List<AccessibilityNodeInfo> out) {
        if (node == null) return;
        out.add(node);
        for (int i = 0; i < node.getChildCount(); i++) {
            collect(node.getChild(i), out);
        }
    }

    public static boolean matches(AccessibilityNodeInfo n, int by, String value) {
        switch (by) {
            case BY_TEXT:
                return n.getText() != null && value.equals(n.getText().toString());
            case BY_ID: {
                String id = n.getViewIdResourceName();
                return id != null && (id.equals(value) || id.endsWith(":id/" + value));
            }
            case BY_DESC:
                return n.getContentDescription() != null && value.equals(n.getContentDescription().toString());
            default: {
                CharSequence cls = n.getClassName();
                return cls != null && (cls.toString().equals(value) || cls.toString().endsWith("." + value));
            }
        }
    }

    /** 当前界面里满足选择器的节点（最多 max 个，max <= 0 不限）。 */
    public List<Map<String, Object>> findNodes(int by, String value, int max) {
        List<Map<String, Object>> found = new ArrayList<>();
        List<AccessibilityNodeInfo> all = new ArrayList<>();
        collect(getRootInActiveWindow(), all);
        for (AccessibilityNodeInfo n : all) {
            if (matches(n, by, value)) {
                found.add(describe(n, -1));
                if (max > 0 && found.size() >= max) break;
            }
        }
        return found;
    }

    /** findOne(timeout)：每 200 ms 查一次，超时返回 null。 */
    public Map<String, Object> findOne(int by, String value, long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + Math.max(0, timeout);
        while (true) {
            List<Map<String, Object>> found = findNodes(by, value, 1);
            if (!found.isEmpty()) return found.get(0);
            if (System.currentTimeMillis() >= end) return null;
            Thread.sleep(200);
        }
    }

    /** 节点信息：文字、id、描述、类名、包名、中心点、边界、状态；depth >= 0 时带层级。 */
    public static Map<String, Object> describe(AccessibilityNodeInfo n, int depth) {
        Map<String, Object> m = new LinkedHashMap<>();
        Rect b = new Rect();
        n.getBoundsInScreen(b);
        m.put("text", n.getText() == null ? "" : n.getText().toString());
        m.put("id", n.getViewIdResourceName() == null ? "" : n.getViewIdResourceName());
        m.put("desc", n.getContentDescription() == null ? "" : n.getContentDescription().toString());
        m.put("className", n.getClassName() == null ? "" : n.getClassName().toString());
        m.put("packageName", n.getPackageName() == null ? "" : n.getPackageName().toString());
        m.put("x", b.centerX());
        m.put("y", b.centerY());
        Map<String, Object> bounds = new LinkedHashMap<>();
        bounds.put("left", b.left);
        bounds.put("top", b.top);
        bounds.put("right", b.right);
        bounds.put("bottom", b.bottom);
        m.put("bounds", bounds);
        m.put("clickable", n.isClickable());
        m.put("scrollable", n.isScrollable());
        m.put("editable", n.isEditable());
        m.put("checked", n.isChecked());
        m.put("childCount", n.getChildCount());
        if (depth >= 0) m.put("depth", depth);
        return m;
    }

    /** 整棵树（前序，带 depth），getNodeInfos 用。 */
    public List<Map<String, Object>> allNodes() {
        List<Map<String, Object>> out = new ArrayList<>();
        walk(getRootInActiveWindow(), 0, out);
        return out;
    }

    public static void walk(AccessibilityNodeInfo n, int depth, List<Map<String, Object>> out) {
        if (n == null) return;
        out.add(describe(n, depth));
        for (int i = 0; i < n.getChildCount(); i++) walk(n.getChild(i), depth + 1, out);
    }

    /** dumpNodes：缩进文本，一行一个节点。 */
    public String dumpNodes() {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> m : allNodes()) {
            int depth = (Integer) m.get("depth");
            for (int i = 0; i < depth; i++) sb.append("  ");
            String cls = (String) m.get("className");
            sb.append(cls.substring(cls.lastIndexOf('.') + 1));
            if (!((String) m.get("text")).isEmpty()) sb.append(" text=\"").append(m.get("text")).append('"');
            if (!((String) m.get("id")).isEmpty()) sb.append(" id=").append(m.get("id"));
            if (!((String) m.get("desc")).isEmpty()) sb.append(" desc=\"").append(m.get("desc")).append('"');
            Map bounds = (Map) m.get("bounds");
            sb.append(" [").append(bounds.get("left")).append(',').append(bounds.get("top")).append("][")
                    .append(bounds.get("right")).append(',').append(bounds.get("bottom")).append(']');
            if (Boolean.TRUE.equals(m.get("clickable"))) sb.append(" clickable");
            sb.append('\n');
        }
        return sb.toString();
    }

    /** 当前前台包名：事件记下的，没有事件时取当前窗口根节点的包名。 */
    public String getCurrentPackage() {
        if (!currentPackage.isEmpty()) return currentPackage;
        AccessibilityNodeInfo root = getRootInActiveWindow();
        return root == null || root.getPackageName() == null ? "" : root.getPackageName().toString();
    }
}
