package com.bratedex.app;

import android.content.DialogInterface;
import android.net.Uri;

// Branch 0 = folder picker, otherwise import to root.
public final class ImportClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final Uri uri;

    public ImportClickListener(MainActivity activity, Uri uri, int action) { this.action = action; this.activity = activity; this.uri = uri; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0: {
                // Action 0 asks for a target folder first. FolderMoveConsumer mode 0 receives the
                // package URI.
                activity.showFolderPicker("选择导入目标文件夹", activity.scriptManager.folderPaths(), null, new FolderMoveConsumer(activity, uri, 0));
                break;
            }
            default: {
                // Any other action imports right away, without asking for a folder.
                activity.importPackage(uri, "");
            }
        }
    }
}
