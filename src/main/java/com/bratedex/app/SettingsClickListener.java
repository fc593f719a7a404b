package com.bratedex.app;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

/**
 * Click handler for {@code SettingsActivity}: mode 0 opens the
 * accessibility settings, any other mode requests screen-capture
 * permission.
 */
public final class SettingsClickListener implements View.OnClickListener {
    public final SettingsActivity activity;
    public final int mode;

    public SettingsClickListener(SettingsActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        if (mode == 0) {
            // Open the system accessibility settings
            int flag = SettingsActivity.DEFAULT_FLAG;
            Intent i = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
            // If no activity can handle the intent, the exception is swallowed and the click does
            // nothing.
            try { activity.startActivity(i); } catch (Exception e) { /* ignore */ }
        } else {
            // Ask for screen-capture permission unless it is already granted
            int flag = SettingsActivity.DEFAULT_FLAG;
            // A held MediaProjection counts as permission already granted. Only a toast is shown,
            // and no new request is made.
            if (ScreenCapturer.getInstance(activity).projection != null) {
                Toast.makeText(activity, "屏幕截图已授权", Toast.LENGTH_SHORT).show();
                return;
            }
            android.media.projection.MediaProjectionManager mpm = (android.media.projection.MediaProjectionManager)
                    activity.getSystemService(android.content.Context.MEDIA_PROJECTION_SERVICE);
            // The system consent intent is handed to permissionLauncher, which receives the user's
            // answer.
            activity.permissionLauncher.launch(mpm.createScreenCaptureIntent());
        }
    }
}
