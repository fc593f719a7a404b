package com.bratedex.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

/**
 * When the dialog appears, raises the keyboard on the input and attaches the confirm handler with
 * the parent dialog, the file, its extension and its original name.
 */
public final class AnalyzerShowListener implements DialogInterface.OnShowListener {
    public final ScreenshotAnalyzerActivity activity;
    public final AlertDialog alertDialog;
    public final EditText input;
    public final String extension;
    public final String originalName;
    public final File file;
    public final Dialog parentDialog;

    public AnalyzerShowListener(Dialog parentDialog, EditText input, AlertDialog alertDialog, ScreenshotAnalyzerActivity activity, File file, String extension, String originalName) {
        this.activity = activity;
        this.alertDialog = alertDialog;
        this.input = input;
        this.extension = extension;
        this.originalName = originalName;
        this.file = file;
        this.parentDialog = parentDialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Show the soft keyboard together with the dialog
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Gives focus to the input so that the visible soft-input state applies to it.
        input.requestFocus();
        // The handler is attached again every time the dialog is shown, replacing any earlier one.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new RenameClickListener(parentDialog, input, alertDialog, activity, file, extension, originalName));
    }
}
