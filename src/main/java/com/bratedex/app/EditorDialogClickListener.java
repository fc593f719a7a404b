package com.bratedex.app;

import android.content.DialogInterface;

/** EditorActivity 内部多个 AlertDialog 按钮的统一回调，根据 which 分发：0=删除并退出，1=保存并退出，否则=直接退出 */
public final class EditorDialogClickListener implements DialogInterface.OnClickListener
{
    public final int which;
    public final EditorActivity activity;

    public EditorDialogClickListener(EditorActivity activity, int which) { this.which = which; this.activity = activity; }

    @Override
    public void onClick(DialogInterface dialog, int button)
    {
        switch (this.which)
        {
            // The script is stopped before it is deleted. Every branch finishes the activity last.
            case 0: ScriptEngine.stopScript(this.activity.scriptId); this.activity.scriptManager.deleteScript(this.activity.scriptId); this.activity.finish(); break;
            // Saves before finishing. Any which other than 0 or 1 finishes without saving.
            case 1: { String[] k = EditorActivity.AI_APP_PACKAGES; this.activity.saveScript(); this.activity.finish(); break; }
            default: { String[] k = EditorActivity.AI_APP_PACKAGES; this.activity.finish(); break; }
        }
    }
}
