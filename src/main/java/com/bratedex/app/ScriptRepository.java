/*
 * Keeps the script and folder lists in memory and persists them as JSON in index.json and
 * folders.json inside a scripts directory, with each script's source stored beside them as
 * <id>.js. The constructor loads both lists and falls back to empty ones. Each method that changes
 * a list then rewrites that whole file. Folders are slash-separated paths with "" as the root, and
 * a script belongs to the folder whose path equals its folder field. I/O errors are printed or
 * swallowed, so callers get no failure signal.
 */
package com.bratedex.app;

import android.content.Context;
import android.os.Parcel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 脚本管理器 — 负责脚本和文件夹的增删改查以及持久化
 */
public final class ScriptRepository {
    /**
     * The single shared repository, created by getInstance.
     */
    public static ScriptRepository instance;
    /**
     * The Context constructor stores a codec, a File and two Lists.
     */
    public final com.google.gson.Gson gson;
    /**
     * Lives under the external files directory when one is available, otherwise under internal
     * storage. It holds both JSON indexes and all .js sources.
     */
    public final File scriptsDir;
    /**
     * Both lists are public and mutable: ConfirmClickListener and FolderMoveConsumer edit them
     * directly and then call saveFolders and saveScripts.
     */
    public List<ScriptManager.ScriptInfo> scripts;
    public List<ScriptManager.FolderInfo> folders;
    public final Context context;

    public ScriptRepository(Context context) {
        this.gson = new com.google.gson.Gson();
        // Only the application context is kept, so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();

        File extDir = ((Context)this.context).getExternalFilesDir(null);
        if (extDir != null) {
            this.scriptsDir = new File(extDir, "scripts");
        } else {
            this.scriptsDir = new File(((Context)this.context).getFilesDir(), "scripts");
        }
        // Creating the directory up front lets later writes open files in it directly.
        if (!((File)this.scriptsDir).exists()) {
            ((File)this.scriptsDir).mkdirs();
        }

        // 加载脚本索引
        File indexFile = new File((File)this.scriptsDir, "index.json");
        if (indexFile.exists()) {
            try (Reader reader = new FileReader(indexFile)) {
                com.google.gson.Gson codec = this.gson;
                Type listType = MapListType.scriptListType;
                // MapListType.scriptListType gives Gson the element type, so entries come back as
                // ScriptInfo objects.
                this.scripts = (List) codec.fromJson(reader, listType);
            } catch (Exception e) {
                this.scripts = new ArrayList();
            }
        }
        // Gson returns null for an empty file, and a missing file leaves the field unset, so both
        // cases end here with an empty list.
        if ((List)this.scripts == null) {
            this.scripts = new ArrayList();
        }
        // 确保已有脚本的 folder 字段非空
        for (ScriptManager.ScriptInfo sc : (List<ScriptManager.ScriptInfo>)this.scripts) {
            if (sc.folder == null) sc.folder = "";
        }

        // 加载文件夹索引
        File foldersFile = new File((File)this.scriptsDir, "folders.json");
        if (foldersFile.exists()) {
            try (Reader reader = new FileReader(foldersFile)) {
                com.google.gson.Gson codec = this.gson;
                Type listType = MapListType.folderListType;
                this.folders = (List) codec.fromJson(reader, listType);
            } catch (Exception e) {
                this.folders = new ArrayList();
            }
        }
        if ((List)this.folders == null) {
            this.folders = new ArrayList();
        }
    }

    /**
     * Synchronized so that only one instance is built. The context from the first call is the one
     * used, and later ones are ignored.
     */
    public static synchronized ScriptRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ScriptRepository(context);
        }
        return instance;
    }

    // ========== 文件夹操作 ==========

    /** 新建文件夹 */
    public void addFolder(String name, String parentFolder) {
        // Example: name "c" under "a/b" gives "a/b/c", while under "" it stays "c".
        String fullPath = parentFolder.isEmpty() ? name : parentFolder + "/" + name;
        for (ScriptManager.FolderInfo fs : (List<ScriptManager.FolderInfo>)this.folders) {
            // An existing path makes this a silent no-op, and nothing is saved.
            if (fs.path.equals(fullPath)) return;
        }
        ScriptManager.FolderInfo folder = new ScriptManager.FolderInfo();
        folder.path = fullPath;
        folder.name = name;
        folder.createdAt = System.currentTimeMillis();
        ((List<ScriptManager.FolderInfo>)this.folders).add(folder);
        this.saveFolders();
    }

    /** 列出指定文件夹下的直接子文件夹 */
    public ArrayList<ScriptManager.FolderInfo> listSubfolders(String parentFolder) {
        // Example: for parent "a", "a/b" leaves "b" and is kept, "a/b/c" leaves "b/c" and is
        // skipped, and "a" itself lacks the "a/" prefix. For the root every path matches, and only
        // paths without a slash stay.
        String prefix = parentFolder.isEmpty() ? "" : parentFolder + "/";
        ArrayList out = new ArrayList();
        for (ScriptManager.FolderInfo folder : (List<ScriptManager.FolderInfo>)this.folders) {
            if (!folder.path.startsWith(prefix)) continue;
            String rest = folder.path.substring(prefix.length());
            if (rest.contains("/")) continue; // 较深的嵌套，跳过
            out.add(folder);
        }
        out.sort(new SharedComparator(13));
        return out;
    }

    /** 统计文件夹内（含子目录）的脚本数量 */
    public int countScriptsInFolder(String folder) {
        // Counts the folder and all its descendants: for "a", scripts in "a" and "a/x" count but
        // "ab" does not. The root prefix "" matches every script.
        String prefix = folder.isEmpty() ? "" : folder + "/";
        int count = 0;
        for (ScriptManager.ScriptInfo sc : (List<ScriptManager.ScriptInfo>)this.scripts) {
            if (sc.folder.equals(folder) || sc.folder.startsWith(prefix)) count++;
        }
        return count;
    }

    /** 获取所有已有的文件夹路径列表，首项为根目录 */
    public ArrayList<String> folderPaths() {
        ArrayList out = new ArrayList();
        out.add(""); // 根目录
        for (ScriptManager.FolderInfo f : (List<ScriptManager.FolderInfo>)this.folders) {
            out.add(f.path);
        }
        return out;
    }

    // ========== 脚本操作 ==========

    /** 新增脚本，返回 ScriptInfo。name 重复时自动追加 (2)(3)... */
    public ScriptManager.ScriptInfo addScript(String name, String source, String folder) {
        // A null folder means the root.
        String fld = folder == null ? "" : folder;
        String finalName = this.uniqueName(name, fld, null);
        ScriptManager.ScriptInfo info = new ScriptManager.ScriptInfo();
        // The random UUID also names the source file <id>.js, so equal names in different folders
        // never clash on disk.
        info.id = UUID.randomUUID().toString();
        info.name = finalName;
        info.enabled = true;
        info.runCount = 0;
        info.createdAt = System.currentTimeMillis();
        info.folder = fld;
        ((List<ScriptManager.ScriptInfo>)this.scripts).add(info);
        this.writeScriptSource(info.id, source);
        this.saveScripts();
        return info;
    }

    /** 更新脚本源码（name 可为 null 表示不改名） */
    public void updateScript(String id, String name, String source) {
        // An unknown id changes nothing. The script's own id is excluded from the name check, so
        // keeping its current name adds no suffix, and the source is rewritten in every case.
        for (ScriptManager.ScriptInfo s : (List<ScriptManager.ScriptInfo>)this.scripts) {
            if (s.id.equals(id)) {
                if (name != null) {
                    s.name = this.uniqueName(name, s.folder, id);
                }
                this.writeScriptSource(id, source);
                this.saveScripts();
                break;
            }
        }
    }

    /** 删除脚本 */
    public void deleteScript(String id) {
        ((List<ScriptManager.ScriptInfo>)this.scripts).removeIf(new ScriptFilterPredicate(id, 2));
        new File((File)this.scriptsDir, id + ".js").delete();
        this.saveScripts();
    }

    /** 脚本名称去重：若 name 在同 folder 内已有同名，追加 (2)(3)... 直到唯名 */
    public String uniqueName(String name, String folder, String excludeId) {
        // Only names in the same folder clash, and excludeId lets a script ignore its own entry.
        // Example: with "A" and "A (2)" present, "A" gives "A (3)".
        boolean taken = false;
        for (ScriptManager.ScriptInfo s : (List<ScriptManager.ScriptInfo>)this.scripts) {
            if (s.folder.equals(folder) && s.name.equals(name)) {
                if (excludeId == null || !s.id.equals(excludeId)) {
                    taken = true;
                    break;
                }
            }
        }
        if (!taken) return name;
        int i = 2;
        while (i < 1000) {
            String candidate = name + " (" + i + ")";
            boolean clash = false;
            for (ScriptManager.ScriptInfo s : (List<ScriptManager.ScriptInfo>)this.scripts) {
                if (s.folder.equals(folder) && s.name.equals(candidate) && (excludeId == null || !s.id.equals(excludeId))) {
                    clash = true;
                    break;
                }
            }
            if (!clash) return candidate;
            i++;
        }
        // After 998 numbered tries fail, the current time in milliseconds becomes the suffix.
        return name + " (" + System.currentTimeMillis() + ")";
    }

    /** 读取脚本源码 */
    public String readScriptSource(String id) {
        File f = new File((File)this.scriptsDir, id + ".js");
        if (!f.exists()) return "";
        try {
            // The buffer is sized from the file length and decoded as UTF-8. A missing file or any
            // exception yields an empty string.
            byte[] buf = new byte[(int)f.length()];
            try (FileInputStream fis = new FileInputStream(f)) {
                fis.read(buf);
            }
            return new String(buf, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** 更新运行计数 */
    public void incrementRunCount(String id) {
        for (ScriptManager.ScriptInfo s : (List<ScriptManager.ScriptInfo>)this.scripts) {
            if (s.id.equals(id)) {
                // Each run rewrites the whole index file.
                s.runCount++;
                this.saveScripts();
                break;
            }
        }
    }

    /** 获取所有脚本信息列表 */
    public ArrayList<ScriptManager.ScriptInfo> getScripts() {
        // The copy constructor copies the list but shares the ScriptInfo objects. Editing an entry
        // changes repository state, while adding to or removing from the copy does not.
        return new ArrayList((List<ScriptManager.ScriptInfo>)this.scripts);
    }

    /** 列出指定文件夹下的脚本（仅直接子项，不含子目录） */
    public ArrayList<ScriptManager.ScriptInfo> listScriptsInFolder(String folder) {
        ArrayList out = new ArrayList();
        for (ScriptManager.ScriptInfo sc : (List<ScriptManager.ScriptInfo>)this.scripts) {
            // Calling equals on the argument keeps a null script folder from throwing.
            if (folder.equals(sc.folder)) out.add(sc);
        }
        out.sort(new SharedComparator(12));
        return out;
    }

    // ========== 持久化 ==========

    public void writeScriptSource(String id, String source) {
        // FileOutputStream replaces any earlier content, and a failure is only printed.
        File f = new File((File)this.scriptsDir, id + ".js");
        try {
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(source.getBytes("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveScripts() {
        File indexFile = new File((File)this.scriptsDir, "index.json");
        // FileWriter truncates index.json before Gson writes the whole list, so an exception
        // midway can leave a partial file. IOExceptions are wrapped in JsonIOException and then
        // caught and printed by the outer catch.
        try (Writer writer = new FileWriter(indexFile)) {

            com.google.gson.Gson codec = this.gson;
            List obj = (List)this.scripts;
            // A null list is written as JSON null. On the next load Gson returns null for it, and
            // the constructor substitutes an empty list.
            if (obj != null) {
                Class<?> clazz = obj.getClass();
                try {
                    codec.toJson(obj, clazz, codec.newJsonWriter(writer));
                } catch (IOException ioException) {
                    throw new com.google.gson.JsonIOException(ioException);
                }
            } else {
                try {
                    codec.toJson(com.google.gson.JsonNull.INSTANCE, codec.newJsonWriter(writer));
                } catch (IOException ioException) {
                    throw new com.google.gson.JsonIOException(ioException);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same write path as saveScripts, applied to folders.json.
     */
    public void saveFolders() {
        File foldersFile = new File((File)this.scriptsDir, "folders.json");
        try (Writer writer = new FileWriter(foldersFile)) {

            com.google.gson.Gson codec = this.gson;
            List obj = (List)this.folders;
            if (obj != null) {
                Class<?> clazz = obj.getClass();
                try {
                    codec.toJson(obj, clazz, codec.newJsonWriter(writer));
                } catch (IOException ioException) {
                    throw new com.google.gson.JsonIOException(ioException);
                }
            } else {
                try {
                    codec.toJson(com.google.gson.JsonNull.INSTANCE, codec.newJsonWriter(writer));
                } catch (IOException ioException) {
                    throw new com.google.gson.JsonIOException(ioException);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
