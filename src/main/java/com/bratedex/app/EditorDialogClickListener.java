/*
 * DialogInterface listener for the editor's dialogs; action decides what happens before the
 * activity finishes, and the index of the pressed button is ignored.
 */
package com.bratedex.app;

import android.content.DialogInterface;

/** EditorActivity 内部多个 AlertDialog 按钮的统一回调，根据 action 分发：0=删除并退出，1=保存并退出，否则=直接退出 */
public final class EditorDialogClickListener implements DialogInterface.OnClickListener
{
    public final int action;
    public final EditorActivity activity;

    public EditorDialogClickListener(EditorActivity activity, int action) { this.action = action; this.activity = activity; }

    @Override
    public void onClick(DialogInterface dialog, int button)
    {
        switch (this.action)
        {
            // The script is stopped, then deleted, then the activity finished, all using the
            // activity's current scriptId.
            case 0: ScriptEngine.stopScript(this.activity.scriptId); this.activity.scriptManager.deleteScript(this.activity.scriptId); this.activity.finish(); break;
            // Saves before finishing. Any action other than 0 or 1 finishes without saving.
            case 1: { this.activity.saveScript(); this.activity.finish(); break; }
            default: { this.activity.finish(); break; }
        }
    }
}
