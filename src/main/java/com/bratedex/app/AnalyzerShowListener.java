/*
 * Runs once the rename dialog is on screen: it raises the soft keyboard, focuses the text field
 * and replaces the positive button's click handler with a RenameClickListener that carries the
 * same dialogs, field, file and texts. AlertDialog.getButton only returns the button after the
 * dialog has been shown, which is why this wiring happens in onShow and not when the dialog is
 * built.
 */
package com.bratedex.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

public final class AnalyzerShowListener implements DialogInterface.OnShowListener {
    public final ScreenshotAnalyzerActivity activity;
    public final AlertDialog alertDialog;
    public final EditText input;
    public final String primaryText;
    public final String secondaryText;
    public final File file;
    public final Dialog parentDialog;

    public AnalyzerShowListener(Dialog pd, EditText e, AlertDialog ad, ScreenshotAnalyzerActivity ac, File f, String n, String x) {
        activity = ac;
        alertDialog = ad;
        input = e;
        primaryText = n;
        secondaryText = x;
        file = f;
        parentDialog = pd;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        String n = primaryText;
        String x = secondaryText;
        File f = file;
        Dialog r = parentDialog;
        int D = ScreenshotAnalyzerActivity.DEFAULT_MODE;
        ScreenshotAnalyzerActivity a = activity;
        AlertDialog ad = alertDialog;
        // Show the soft keyboard together with the dialog
        ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        EditText e = input;
        e.requestFocus();
        // Replacing the button's listener directly drops AlertDialog's automatic dismiss-on-click,
        // so the dialog stays open unless RenameClickListener closes it.
        ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new RenameClickListener(r, e, ad, a, f, n, x));
    }
}
