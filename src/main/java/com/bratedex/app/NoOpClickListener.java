package com.bratedex.app;

import android.view.View;

// Click listener that intentionally does nothing.
public final class NoOpClickListener implements View.OnClickListener {

    /**
     * Setting it as a click listener makes the view clickable, so taps stop there.
     */
    public NoOpClickListener() {
    }

    @Override
    public final void onClick(View v) {
        int unused = FloatingControlService.NONE;
    }
}
