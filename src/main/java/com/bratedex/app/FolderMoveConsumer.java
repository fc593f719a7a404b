/*
 * Consumes a chosen value for MainActivity in one of two modes. Mode 0 imports a package from the
 * Uri payload under the received name. Any other mode moves the FolderInfo payload under the
 * received target path: it rewrites the paths of the folder, its descendants and the scripts
 * inside them, saves folders and scripts, adjusts the current path and refreshes the view.
 */
package com.bratedex.app;

import android.net.Uri;
import android.widget.Toast;

import java.util.function.Consumer;

public final class FolderMoveConsumer implements Consumer {
        public final int mode;

        @Override
        public final void accept(Object value) {
            MainActivity mainActivity = this.activity;
            // Only mode 0 returns here, and all other modes fall through to the folder move.
            switch (this.mode) {
                case 0: {
                    Uri uri = (Uri) this.payload;
                    String name = (String) value;
                    int defaultIndex = MainActivity.DEFAULT_INDEX;
                    mainActivity.importPackage(uri, name);
                    return;
                }
            }
            ScriptManager.FolderInfo folder = (ScriptManager.FolderInfo) this.payload;
            String target = (String) value;
            ScriptRepository repo = mainActivity.scriptManager;
            String newPath = folder.name;
            // An empty target means the root, so the moved folder keeps its bare name.
            if (!target.isEmpty()) {
                newPath = target + "/" + newPath;
            }
            // 目标位置已有同名文件夹时不移动
            for (ScriptManager.FolderInfo existing : repo.folders) {
                if (existing.path.equals(newPath)) {
                    Toast.makeText(mainActivity, "\u76ee\u6807\u4f4d\u7f6e\u5df2\u5b58\u5728\u540c\u540d\u6587\u4ef6\u5939", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            String oldPath = folder.path;
            String movedPath = oldPath.substring(oldPath.lastIndexOf('/') + 1);
            if (!target.isEmpty()) {
                movedPath = target + "/" + movedPath;
            }
            // Example: oldPath "a/b" and target "x" give movedPath "x/b", oldPrefix "a/b/" and
            // newPrefix "x/b/". A subfolder or script folder "a/b/c" then becomes "x/b/c".
            String oldPrefix = oldPath.concat("/");
            String newPrefix = movedPath + "/";
            for (ScriptManager.FolderInfo folderInfo : repo.folders) {
                if (folderInfo.path.equals(oldPath)) {
                    folderInfo.path = movedPath;
                    break;
                }
            }
            for (ScriptManager.FolderInfo folderInfo : repo.folders) {
                if (folderInfo.path.startsWith(oldPrefix)) {
                    folderInfo.path = new StringBuilder(newPrefix).append(folderInfo.path.substring(oldPrefix.length())).toString();
                }
            }
            // Scripts directly in the folder get movedPath, and deeper ones keep their tail after
            // the swapped prefix.
            for (ScriptManager.ScriptInfo scriptInfo : repo.scripts) {
                if (scriptInfo.folder.equals(oldPath)) {
                    scriptInfo.folder = movedPath;
                    continue;
                }
                if (scriptInfo.folder.startsWith(oldPrefix)) {
                    scriptInfo.folder = new StringBuilder(newPrefix).append(scriptInfo.folder.substring(oldPrefix.length())).toString();
                }
            }
            repo.saveFolders();
            repo.saveScripts();
            // The current path follows the move. With folder.path "a/b", target "x" and current
            // path "a/b/c", rest is "/c" and the new path is "x/b/c".
            if (mainActivity.currentPath.equals(folder.path)) {
                mainActivity.currentPath = target.isEmpty() ? folder.name : target + "/" + folder.name;
            } else if (mainActivity.currentPath.startsWith(folder.path + "/")) {
                String rest = mainActivity.currentPath.substring(folder.path.length());
                mainActivity.currentPath = (target.isEmpty() ? folder.name : target + "/" + folder.name) + rest;
            }
            mainActivity.refreshView();
            Toast.makeText(mainActivity, "\u5df2\u79fb\u52a8", Toast.LENGTH_SHORT).show();
        }

    public final MainActivity activity;
    public final Object payload;

    public FolderMoveConsumer(MainActivity activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }
}
