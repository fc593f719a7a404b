/*
 * Handles clicks on a script row. The mode fixed at creation decides whether a click toggles the
 * script's checked state in ScriptListAdapter or opens its item menu.
 */
package com.bratedex.app;

import android.view.View;

public final class ScriptActionClickListener implements View.OnClickListener {
    public final int mode;
    public final ScriptListAdapter owner;
    public final ScriptManager.ScriptInfo script;

    public ScriptActionClickListener(ScriptListAdapter owner, ScriptManager.ScriptInfo script, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.script = script;
    }

    @Override
    public final void onClick(View view) {
        // Modes 0 and 1 both toggle; any other value opens the menu anchored at the clicked view.
        switch(this.mode) {
            case 0:
                this.owner.toggleChecked(this.script);
                return;
            case 1:
                this.owner.toggleChecked(this.script);
                return;
            default:
                this.owner.showItemMenu(this.script, view);
        }
    }
}
