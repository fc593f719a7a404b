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
        int l = action;
        Uri u = uri;
        MainActivity a = activity;
        switch (l) {
            case 0: {
                // Action 0 asks for a target folder first. FolderMoveConsumer mode 0 receives the
                // package URI.
                a.showFolderPicker("选择导入目标文件夹", a.scriptManager.folderPaths(), null, new FolderMoveConsumer(a, u, 0));
                break;
            }
            default: {
                int DI = MainActivity.DEFAULT_INDEX;
                // Any other action imports right away, without asking for a folder.
                a.importPackage(u, "");
            }
        }
    }
}
