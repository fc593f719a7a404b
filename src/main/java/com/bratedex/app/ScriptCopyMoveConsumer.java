package com.bratedex.app;

import android.widget.Toast;

import com.bratedex.app.ScriptManager.ScriptInfo;

import java.util.function.Consumer;

/**
 * Folder-picker callback for a script: kind 0 copies the script into the
 * chosen folder, any other kind moves it there.  A {@code null} folder
 * stands for the root folder.
 */
public final class ScriptCopyMoveConsumer implements Consumer<String> {
    public final MainActivity activity;
    public final ScriptInfo script;
    /**
     * Kind 0 copies the script; any other value moves it.
     */
    public final int kind;

    public ScriptCopyMoveConsumer(MainActivity activity, ScriptInfo script, int kind) {
        this.activity = activity;
        this.script = script;
        this.kind = kind;
    }

    @Override
    public void accept(String folder) {
        final MainActivity main = activity;
        final ScriptInfo clicked = script;
        // For a copy, the new script gets the source's code and its name plus a suffix. The
        // fallback name is used only when no listed script has the clicked id.
        if (kind == 0) {
            ScriptRepository sm = main.scriptManager;
            String sourceId = clicked.id;
            String sourceCode = sm.readScriptSource(sourceId);
            String baseName = "未命名脚本";
            for (ScriptInfo s : sm.scripts) {
                if (s.id.equals(sourceId)) {
                    baseName = s.name + " 副本"; break;
                }
            }
            // A null folder is stored as the empty string, so the root folder is "" both when
            // saving and in the currentPath check below.
            String targetFolder = folder != null ? folder : "";
            ScriptInfo newScript = sm.addScript(baseName, sourceCode, targetFolder);
            main.refreshList();
            String targetName = (folder == null || folder.isEmpty()) ? "根目录" : folder;
            Toast.makeText(main, "已复制到" + targetName, Toast.LENGTH_SHORT).show();
            // Highlight only when the list on screen is the target folder outside search mode;
            // otherwise the new row is not shown.
            if (!main.searchMode && targetFolder.equals(main.currentPath))
                main.highlightScript(newScript.id);
        } else {
            ScriptRepository sm = main.scriptManager;
            String id = clicked.id;
            String targetFolder = folder != null ? folder : "";
            for (ScriptInfo s : sm.scripts) {
                if (s.id.equals(id)) {
                    // The folder is set before making the name unique, so uniqueness is checked
                    // within the target folder, excluding this script's own id. Saving happens
                    // only when the id is found.
                    s.folder = targetFolder;
                    s.name = sm.uniqueName(s.name, targetFolder, id);
                    sm.saveScripts();
                    break;
                }
            }
            main.refreshList();
            String targetName = (folder == null || folder.isEmpty()) ? "根目录" : folder;
            Toast.makeText(main, "已移动到" + targetName, Toast.LENGTH_SHORT).show();
        }
    }
}
