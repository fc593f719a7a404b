package com.bratedex.app;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Wires the update dialog's positive button once it is shown. With a URL it records the click and
 * opens the download page (DialogConfirmClickListener, update form). A forced update without a URL
 * leaves the app, since it may not be used until updated.
 */
public final class UpdateShowListener implements DialogInterface.OnShowListener {
    public final boolean hasUrl;
    public final AlertDialog dialog;
    public final boolean forced;
    public final Activity activity;
    public final String url;
    public final String version;

    public UpdateShowListener(boolean hasUrl, AlertDialog dialog, boolean forced, Activity activity, String url, String version) {
        this.hasUrl = hasUrl;
        this.dialog = dialog;
        this.forced = forced;
        this.activity = activity;
        this.url = url;
        this.version = version;
    }

    @Override
    public void onShow(DialogInterface d) {
        if (hasUrl) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new DialogConfirmClickListener(activity, version, url, dialog));
        } else if (forced) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> activity.finishAffinity());
        }
    }
}
