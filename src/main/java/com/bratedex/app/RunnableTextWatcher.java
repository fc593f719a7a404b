/*
 * Adapts a Runnable to a TextWatcher: the action runs once after each change to the text, and the
 * other two callbacks do nothing.
 */
package com.bratedex.app;

import android.text.Editable;
import android.text.TextWatcher;

public final class RunnableTextWatcher implements TextWatcher {
    public final Runnable action;

    public RunnableTextWatcher(Runnable backgroundTask) {
        this.action = backgroundTask;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        this.action.run();
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
