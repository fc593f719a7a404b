/*
 * Runs one of two actions by actionId: 0 stops the script whose id is held in data, and any other
 * id finishes the LegalActivity held in data.
 */
package com.bratedex.app;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int actionId; public final Object data;
    public ActionClickListener(int actionId, Object data) { this.actionId = actionId; this.data = data; }
    @Override public final void onClick(View v) {
        switch (actionId) {
            case 0: { String id = (String) data; ScriptEngine.stopScript(id); break; }
            default: { LegalActivity activity = (LegalActivity) data; activity.finish(); break; }
        }
    }
}
