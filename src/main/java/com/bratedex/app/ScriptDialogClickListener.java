/*
 * Two instances built with the same flag and latch can serve the confirm and cancel buttons of a
 * single dialog, with kind alone deciding which bridge method runs. The dialog and the button
 * index are passed through unchanged.
 */
package com.bratedex.app;

import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Dialog button handler. Kind 0 forwards to onConfirmOkClicked and any other kind to
 * onConfirmNegativeClicked, both with the same flag and latch.
 */
public final class ScriptDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final AtomicBoolean flag;
    public final CountDownLatch latch;

    /**
     * The parameter order (flag, latch, kind) differs from the field order, and callers must
     * follow the parameter order.
     */
    public ScriptDialogClickListener(AtomicBoolean flag, CountDownLatch latch, int kind) {
        this.kind = kind;
        this.flag = flag;
        this.latch = latch;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int kind = this.kind;
        CountDownLatch latch = this.latch;
        AtomicBoolean flag = this.flag;
        switch (kind) {
            case 0:
                ScriptEngine.Bridge.onConfirmOkClicked(flag, latch, dialog, which);
                return;
            default:
                ScriptEngine.Bridge.onConfirmNegativeClicked(flag, latch, dialog, which);
                return;
        }
    }
}
