/*
 * Rebuilds a preview after each edit by passing the watched EditText and its target TextView to
 * the static WebViewActivity.updatePreview; the other two TextWatcher callbacks do nothing.
 */
package com.bratedex.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

public final class EditTextWatcher implements TextWatcher {
    public final WebViewActivity activity;
    public final EditText editText;
    public final TextView textView;

    public EditTextWatcher(WebViewActivity activity, EditText editText, TextView textView) {
        this.activity = activity;
        this.editText = editText;
        this.textView = textView;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // This call has no effect other than throwing if activity is null.
        this.activity.getClass();
        // updatePreview is static, so the activity instance is never passed into it.
        WebViewActivity.updatePreview(this.editText, this.textView);
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
    }
}
