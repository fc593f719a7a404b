package com.bratedex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * 设置：无障碍服务状态与入口、屏幕截图授权、悬浮窗开关。While the screen is shown, the
 * AutomationDetector polls the accessibility state (androidx.activity.RepeatingTask case 11) and reports back
 * through its callback, whose screen is this activity.
 */
public class SettingsActivity extends AppCompatActivity {
    public static final int DEFAULT_FLAG = 0;

    public ActivityResultLauncher<Intent> permissionLauncher;
    public TextView accessibilityStatus;
    public TextView captureStatus;
    public ToggleSwitch floatingSwitch;
    public SharedPreferences prefs;
    public AutomationDetector detector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        prefs = getSharedPreferences("bratedex_settings", MODE_PRIVATE);
        // The consent result is handed to DeviceService, which builds the projection when it starts.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onCaptureResult);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        accessibilityStatus = findViewById(R.id.tv_accessibility_status);
        captureStatus = findViewById(R.id.tv_capture_status);
        findViewById(R.id.btn_accessibility).setOnClickListener(new SettingsClickListener(this, 0));
        findViewById(R.id.btn_capture).setOnClickListener(new SettingsClickListener(this, 1));

        floatingSwitch = findViewById(R.id.switch_floating);
        // The saved choice counts only while the overlay permission is still granted; it is set
        // before the listener, so restoring it starts nothing.
        floatingSwitch.setChecked(prefs.getBoolean("floating_enabled", false) && Settings.canDrawOverlays(this));
        floatingSwitch.setOnCheckedChangeListener(new ToggleCheckListener(this, floatingSwitch, prefs, 2));

        detector = new AutomationDetector(this);
        h4.DetectorCallback callback = new h4.DetectorCallback();
        callback.screen = this;
        detector.callback = callback;
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshAccessibilityStatus();
        refreshCaptureStatus();
        // Polls only while the screen is shown; RepeatingTask case 11 reposts itself every 5 s while enabled.
        detector.enabled = true;
        detector.handler.removeCallbacks(detector.refresher);
        detector.handler.post(detector.refresher);
    }

    @Override
    protected void onPause() {
        detector.enabled = false;
        detector.handler.removeCallbacks(detector.refresher);
        super.onPause();
    }

    public final void onCaptureResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            DeviceService.grantProjection(result.getData(), result.getResultCode());
            ContextCompat.startForegroundService(this, new Intent(this, DeviceService.class));
            Toast.makeText(this, "屏幕截图已授权", Toast.LENGTH_SHORT).show();
            // The service builds the projection on its start, so the status is read again after it.
            accessibilityStatus.postDelayed(new BackgroundTaskRunnable(9, this), 500);
        } else {
            Toast.makeText(this, "授权取消", Toast.LENGTH_SHORT).show();
        }
        refreshCaptureStatus();
    }

    public final void refreshAccessibilityStatus() {
        String enabled = Settings.Secure.getString(getContentResolver(), "enabled_accessibility_services");
        boolean on = enabled != null && enabled.toLowerCase().contains(getPackageName().toLowerCase());
        accessibilityStatus.setText(on ? "已开启" : "未开启");
        accessibilityStatus.setTextColor(on ? 0xFF4CAF50 : 0xFFFF5252);
    }

    public final void refreshCaptureStatus() {
        boolean live = ScreenCapturer.getInstance(this).projection != null;
        boolean granted = live || DeviceService.projectionIntent != null;
        captureStatus.setText(live ? "已授权" : granted ? "已授权（服务启动中）" : "未授权");
        captureStatus.setTextColor(granted ? 0xFF4CAF50 : 0xFFFF5252);
    }
}
