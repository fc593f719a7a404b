package com.bratedex.app;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Colors the dialog's button red once the dialog is shown.
 */
public final class ProfileDialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog owner;

    public ProfileDialogShowListener(AlertDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // Opaque red, set in onShow, once the dialog has been shown.
        owner.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFFDC2626);
    }
}
