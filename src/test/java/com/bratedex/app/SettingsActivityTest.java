/*
 * Robolectric tests build SettingsActivity through its lifecycle and check what each control
 * leaves behind: status texts, started activities and services, toasts and saved preferences. The
 * accessibility test fakes an enabled service with the shadow AccessibilityManager and the secure
 * setting, then advances the main looper so the detector's repeating poll runs again. Capture
 * consent results are fed back through the activity's registered launcher. The overlay permission
 * is switched in ShadowSettings between clicks. Static state such as
 * DeviceService.projectionIntent is reset before the assertions that depend on it.
 */
package com.bratedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

/** Issue 7 job 1: the settings screen's statuses, buttons, floating switch and accessibility watcher. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh activity through onResume, so every call is a new screen that reads the
     * current preferences and permissions.
     */
    SettingsActivity start() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs the work onResume posted, including the detector's first poll, before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void mainMenuOpensSettings() {
        // The settings entry lives in the main screen's menu; the click must start exactly this
        // activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accessibilityStatusButtonAndWatcher() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity a = controller.get();
        TextView status = a.findViewById(R.id.tv_accessibility_status);
        assertEquals("未开启", status.getText().toString());
        // The first poll of the watcher reports the service as off.
        assertTrue(AppLogger.getInstance().getEntries().stream().anyMatch(e -> e.message.contains("无障碍服务已被关闭")));

        a.findViewById(R.id.btn_accessibility).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        // The own service is on, and its description holds a keyword the watcher warns about.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = app.getPackageName();
        info.setResolveInfo(resolve);
        ReflectionHelpers.setField(info, "mNonLocalizedDescription", "Auto clicker");
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(info));
        // The secure setting holds a string that contains the app's package name, which is what
        // refreshAccessibilityStatus tests with a lowercase contains.
        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services", "com.bratedex.app/.AutomationService");
        // Five seconds is one repost interval of the detector's poll, so a second poll sees the
        // enabled service and its description.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(a.detector.lastResult);
        assertEquals("无障碍服务描述中包含 'auto'，建议修改为中性描述", ShadowToast.getTextOfLatestToast());
        // The status text is only rewritten by refreshAccessibilityStatus in onResume, so the
        // screen is paused and resumed to pick up the new setting.
        controller.pause().resume();
        assertEquals("已开启", status.getText().toString());

        // Leaving the screen stops the polling.
        controller.pause();
        assertFalse(a.detector.enabled);
    }

    @Test
    public void captureConsentIsHandedToDeviceService() {
        SettingsActivity a = start();
        TextView status = a.findViewById(R.id.tv_capture_status);
        // projectionIntent is static and may be left set by another test; after clearing it,
        // refreshCaptureStatus is called again because onResume ran before the reset.
        DeviceService.projectionIntent = null;
        a.refreshCaptureStatus();
        assertEquals("未授权", status.getText().toString());

        a.findViewById(R.id.btn_capture).performClick();
        ShadowActivity.IntentForResult consent = shadowOf(a).getNextStartedActivityForResult();
        Intent grant = new Intent("grant");
        // receiveResult reaches onCaptureResult through the launcher; the assertSame below shows
        // the same intent object is handed to DeviceService.
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, grant);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(grant, DeviceService.projectionIntent);
        assertEquals(DeviceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("屏幕截图已授权", ShadowToast.getTextOfLatestToast());
        // Either "已授权" or "已授权（服务启动中）" passes, since whether the projection is already live is not
        // controlled here.
        assertTrue(status.getText().toString().startsWith("已授权"));

        a.findViewById(R.id.btn_capture).performClick();
        consent = shadowOf(a).getNextStartedActivityForResult();
        // A cancelled result with null data takes the else branch, so only the cancel toast is
        // shown.
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals("授权取消", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void floatingSwitchNeedsOverlayPermission() {
        // Set before start, so onCreate cannot restore a checked switch.
        ShadowSettings.setCanDrawOverlays(false);
        SettingsActivity a = start();
        ToggleSwitch sw = a.findViewById(R.id.switch_floating);
        assertFalse(sw.isChecked());

        // Without the permission the click must leave the switch off, ask for the permission and
        // neither start the service nor store a choice.
        sw.performClick();
        assertFalse(sw.isChecked());
        assertEquals("请先授予悬浮窗权限", ShadowToast.getTextOfLatestToast());
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(a).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(a.prefs.contains("floating_enabled"));

        ShadowSettings.setCanDrawOverlays(true);
        sw.performClick();
        assertTrue(sw.isChecked());
        assertEquals(FloatingControlService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(a.prefs.getBoolean("floating_enabled", false));
        // 500 ms covers the 180 ms animation, so progress should have reached its end value of 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1f, sw.progress, 0.001f);

        sw.performClick();
        assertEquals(FloatingControlService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The default of true proves that false was written, not merely that the key is missing.
        assertFalse(a.prefs.getBoolean("floating_enabled", true));

        // The saved choice is restored only while the permission holds.
        a.prefs.edit().putBoolean("floating_enabled", true).commit();
        assertTrue(((ToggleSwitch) start().findViewById(R.id.switch_floating)).isChecked());
        ShadowSettings.setCanDrawOverlays(false);
        // The same saved true yields an unchecked switch once canDrawOverlays is false.
        assertFalse(((ToggleSwitch) start().findViewById(R.id.switch_floating)).isChecked());
    }
}
