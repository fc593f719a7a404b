/*
 * Acts on whichever activity it was built with and ignores which dialog button fired, so each
 * button needs its own instance with the right kind. Starting MembershipActivity uses that
 * activity as the context. Copying needs the clipboard service, and when it is missing the
 * fallback toast shows the number itself so it can be noted down.
 */
package com.bratedex.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

/**
 * Dialog button handler. Kind 0 opens the membership page, and any other value copies the
 * customer-service QQ number.
 */
public final class UpgradeListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Activity activity;

    public UpgradeListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Activity act = this.activity;
        switch (kind) {
            case 0:
                // open membership page
                act.startActivity(new Intent(act, MembershipActivity.class));
                break;
            default:
                // copy customer service QQ number
                ClipboardManager cm = (ClipboardManager) act.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    cm.setPrimaryClip(ClipData.newPlainText("客服 QQ", "123456789"));
                    Toast.makeText(act, "已复制客服 QQ", Toast.LENGTH_SHORT).show();
                } else {
                    // A long toast is used here, giving the user more time to read and note down
                    // the number.
                    Toast.makeText(act, "复制失败，请手动记录：123456789", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
