package com.bratedex.app;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * Once the AI dialog shows, its 「发送给 AI」 button gets DialogConfirmClickListener kind 0 in place
 * of the default close, so an empty request keeps the dialog open.
 */
public final class AiDialogShowListener implements DialogInterface.OnShowListener {
    public final EditorActivity activity;
    public final AlertDialog dialog;
    public final EditText input;
    public final String prompt;

    public AiDialogShowListener(EditorActivity activity, AlertDialog dialog, EditText input, String prompt) {
        this.activity = activity;
        this.dialog = dialog;
        this.input = input;
        this.prompt = prompt;
    }

    @Override
    public final void onShow(DialogInterface d) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new DialogConfirmClickListener(activity, input, dialog, prompt, 0));
    }
}
