/*
 * Runs one periodic job chosen by kind and keeps it going by posting itself again, either on a
 * handler after a fixed delay or on the next animation frame. Kinds 11, 13 and the default repost
 * after 5000, 1000 and 1000 ms. Kinds 12 and 14 repost per frame only while their motion lasts.
 * All state lives in fields of the target, so stopping a loop means clearing the flag its branch
 * checks.
 */
package androidx.activity;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.bratedex.app.AppLogger;
import com.bratedex.app.AutomationDetector;
import com.bratedex.app.BackgroundTaskRunnable;
import com.bratedex.app.CodeEditorView;
import com.bratedex.app.FloatingControlService;
import com.bratedex.app.MainActivity;
import com.bratedex.app.ScriptEngine;
import com.bratedex.app.ScriptManager;
import com.bratedex.app.ScrollbarView;
import com.bratedex.app.SettingsActivity;
import com.bratedex.app.UiTaskRunnable;

import java.util.List;

/**
 * Runs one action, picked by kind, against target, which must have the matching type. Kinds
 * 11 to 14 are listed; any other value falls to default, which expects MainActivity.
 */
public final class RepeatingTask implements Runnable {
    /**
     * Selects the branch in run; target is cast there, so a kind paired with the wrong target type
     * fails with ClassCastException when run.
     */
    public final int kind;
    public final Object target;

    public RepeatingTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Only case 12 reads this; it starts true and is cleared when the scroller already sits at
        // the current scroll position.
        boolean positionChanged = true;
        switch (this.kind) {
            case 11:
                AutomationDetector automationDetector = (AutomationDetector) this.target;
                // While the detector is disabled the branch returns without reposting, so polling
                // ends until the task is posted again.
                if (automationDetector.enabled) {
                    Context context = automationDetector.context;
                    boolean serviceEnabled = false;
                    try {
                        // A case-insensitive substring match of this app's package in the setting
                        // counts as enabled; a null or empty value, or any exception, leaves it
                        // off.
                        String string = Settings.Secure.getString(context.getContentResolver(), "enabled_accessibility_services");
                        if (string != null && !string.isEmpty()) {
                            if (string.toLowerCase().contains(context.getPackageName().toLowerCase())) {
                                serviceEnabled = true;
                            }
                        }
                    } catch (Exception unused) {
                    }
                    if (serviceEnabled) {
                        // Set before the scan so that a later switch to off is seen as a change
                        // and reported.
                        automationDetector.lastResult = Boolean.TRUE;
                        try {
                            AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                            if (accessibilityManager != null) {
                                // FEEDBACK_ALL_MASK requests services of every feedback type.
                                for (AccessibilityServiceInfo accessibilityServiceInfo : accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
                                    String description = "";
                                    // With no resolve info the package is the empty string, which
                                    // passes the prefix filters and differs from this app's
                                    // package, so it takes the other-service path.
                                    String packageName = (accessibilityServiceInfo.getResolveInfo() == null || accessibilityServiceInfo.getResolveInfo().serviceInfo == null) ? description : accessibilityServiceInfo.getResolveInfo().serviceInfo.packageName;
                                    if (accessibilityServiceInfo.getDescription() != null) {
                                        description = accessibilityServiceInfo.getDescription().toString().toLowerCase();
                                    }
                                    // Services under the two platform package prefixes are never
                                    // examined.
                                    if (!packageName.startsWith("com.android") && !packageName.startsWith("com.google.android")) {
                                        if (!packageName.equals(context.getPackageName())) {
                                            // Tests the first 11 KEYWORDS entries against the
                                            // description and logs one line per service at the
                                            // first match.
                                            int index = 0;
                                            while (true) {
                                                if (index >= 11) {
                                                    break;
                                                } else if (description.contains(AutomationDetector.KEYWORDS[index])) {
                                                    AppLogger.getInstance().logInfo("检测到其他自动化无障碍服务: " + packageName);
                                                    break;
                                                } else {
                                                    index++;
                                                }
                                            }
                                        } else {
                                            // For this app's own service, the first matching
                                            // keyword gives a warning plus a message handed to the
                                            // callback on the UI thread.
                                            int index = 0;
                                            while (true) {
                                                if (index >= 11) {
                                                    break;
                                                }
                                                String keyword = AutomationDetector.KEYWORDS[index];
                                                if (description.contains(keyword)) {
                                                    AppLogger.getInstance().logWarning("⚠️ 无障碍描述包含可疑关键词: " + keyword);
                                                    h4.DetectorCallback listener = automationDetector.callback;
                                                    if (listener != null) {
                                                        ((SettingsActivity) listener.screen).runOnUiThread(new UiTaskRunnable(listener, 15, ("无障碍服务描述中包含 '" + keyword + "'，") + "建议修改为中性描述"));
                                                    }
                                                    // Stops at the first hit, so each service yields at
                                                    // most one warning.
                                                    break;
                                                } else {
                                                    index++;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception unused2) {
                        }
                    } else {
                        // Closing is reported only on a transition: on the first check (null) or
                        // after an enabled one (TRUE). Example: TRUE then off warns once, and each
                        // later off pass, now FALSE, stays silent.
                        Boolean lastResult = automationDetector.lastResult;
                        if (lastResult == null || lastResult.booleanValue()) {
                            AppLogger.getInstance().logWarning("无障碍服务已被关闭");
                            h4.DetectorCallback listener = automationDetector.callback;
                            if (listener != null) {
                                ((SettingsActivity) listener.screen).runOnUiThread(new BackgroundTaskRunnable(10, listener));
                            }
                        }
                        automationDetector.lastResult = Boolean.FALSE;
                    }
                    // Reached whether or not the scan threw, since both try blocks swallow
                    // exceptions, so the check keeps running every 5 s.
                    automationDetector.handler.postDelayed(this, 5000);
                    return;
                }
                return;
            case 12:
                CodeEditorView codeEditorView = (CodeEditorView) this.target;
                // computeScrollOffset stays true while the fling runs; each frame scrolls to the
                // new offset and reposts, and once it is done flinging is cleared and no repost
                // follows.
                if (codeEditorView.flingScroller.computeScrollOffset()) {
                    int currX = codeEditorView.flingScroller.getCurrX();
                    int currY = codeEditorView.flingScroller.getCurrY();
                    // Skips scrollTo when the offset has not moved, so an unchanged frame triggers
                    // no scroll.
                    if (currX == codeEditorView.getScrollX() && currY == codeEditorView.getScrollY()) {
                        positionChanged = false;
                    }
                    if (positionChanged) {
                        codeEditorView.scrollTo(currX, currY);
                    }
                    codeEditorView.postOnAnimation(this);
                } else {
                    codeEditorView.flinging = false;
                }
                return;
            case 13:
                FloatingControlService floatingControlService = (FloatingControlService) this.target;
                // Refreshing happens only while the panel is expanded, but the repost below runs
                // every time, so the 1 s loop never stops by itself.
                if (floatingControlService.panelExpanded) {
                    floatingControlService.refreshRunningScripts();
                    floatingControlService.refreshLog();
                    View stopAllButton = floatingControlService.stopAllButton;
                    if (stopAllButton != null) {
                        // The button is hidden when no script runs.
                        stopAllButton.setVisibility(ScriptEngine.getRunningScripts().isEmpty() ? View.GONE : View.VISIBLE);
                    }
                }
                floatingControlService.mainHandler.postDelayed(this, 1000);
                return;
            case 14:
                ScrollbarView scrollbarView = (ScrollbarView) this.target;
                View listView = scrollbarView.host.recyclerView;
                // Works only while atBottom is set. It ends when the list cannot scroll further
                // down or on the ninth pass: idleTicks rises only when scrolling is still
                // possible, so starting at 0, passes 1 to 8 scroll and pass 9 gives 9 > 8 and
                // stops.
                if (listView != null && scrollbarView.atBottom) {
                    if (!listView.canScrollVertically(1) || ++scrollbarView.idleTicks > 8) {
                        scrollbarView.atBottom = false;
                        scrollbarView.idleTicks = 0;
                        return;
                    }
                    // Scrolls by one list height per frame, at least 1 pixel so a list with zero
                    // height still moves.
                    scrollbarView.host.recyclerView.scrollBy(0, Math.max(1, scrollbarView.host.recyclerView.getHeight()));
                    // Reposts only if the flag is still set after the scroll.
                    if (scrollbarView.atBottom) {
                        scrollbarView.postOnAnimation(this);
                        return;
                    }
                    return;
                }
                return;
            default:
                MainActivity mainActivity = (MainActivity) this.target;
                // In search mode the stored results are used; otherwise the list is built fresh by
                // collectScripts.
                List scripts = mainActivity.searchMode ? mainActivity.searchResults : mainActivity.collectScripts();
                // Builds a fingerprint with factor 31 from the size and, per ScriptInfo, runCount,
                // running state, enabled flag and name length; other items count only through the
                // size. Example: one enabled, idle item with runCount 2 and a two-letter name
                // gives 1, 33, 1023, 31714, 983136.
                long hash = scripts.size();
                boolean anyRunning = false;
                for (Object item : scripts) {
                    if (item instanceof ScriptManager.ScriptInfo) {
                        ScriptManager.ScriptInfo scriptInfo = (ScriptManager.ScriptInfo) item;
                        hash = (hash * 31) + scriptInfo.runCount;
                        if (ScriptEngine.isRunning(scriptInfo.id)) {
                            hash = (hash * 31) + 1;
                            anyRunning = true;
                        } else {
                            hash = hash * 31;
                        }
                        hash = (((hash * 31) + (long) (scriptInfo.enabled ? 1 : 0)) * 31) + ((long) scriptInfo.name.length());
                    }
                }
                if (anyRunning) {
                    // Mixing in the current second makes the hash differ on almost every 1 s pass,
                    // so the adapter keeps refreshing while any script runs.
                    hash = (hash * 31) + (System.currentTimeMillis() / 1000);
                }
                // Same object as mainActivity, cast a second time.
                MainActivity owner = (MainActivity) this.target;
                // listHash holds the last hash. The adapter gets a new list only when
                // the hash differs.
                if (hash != owner.listHash) {
                    owner.listHash = hash;
                    owner.scriptAdapter.updateItems(scripts);
                }
                // The stop-all item is updated every pass, whether or not the list changed, and
                // the loop reposts after 1 s.
                mainActivity.updateStopAllItem();
                mainActivity.uiHandler.postDelayed(this, 1000);
                return;
        }
    }
}
