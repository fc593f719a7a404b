/*
 * Packs scripts, their folders and referenced images into a ZIP-based .rpkg archive and unpacks
 * one back into the script repository. buildExport gathers the selection, follows
 * runScript/runScriptArgs/require references transitively, adds ancestor folders and resolves
 * findImage/findImages/scanQRFile paths against the images directory into an ExportBundle, which
 * writePackage then serializes into the ZIP. readPackageSummary scans an archive for names and
 * counts without storing anything, while importPackage reads every entry into memory, creates
 * folders and scripts under a target folder, writes images with rename-on-conflict, and finally
 * rewrites references made stale by renames. Export and import share the two regex patterns, so
 * references are found and rewritten by the same rules.
 */
package com.bratedex.app;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import bundle.ExportBundle;
import manifest.Manifest;
import packaging.PackageSummary;

/**
 * BrateDex 脚本包（.rpkg）的导出/预览/导入。.rpkg 是一个 ZIP 包，内含 manifest.json、
 * index.json（脚本清单）、可选的 folders.json、scripts/ 下每个脚本的 .js 以及 images/ 目录。
 */
public abstract class RpkgArchive {

    /**
     * Shared Gson instance used both to parse index.json and folders.json into lists of maps and
     * to write manifest, index and folder JSON.
     */
    public static final com.google.gson.Gson gson = new com.google.gson.Gson();
    /**
     * Group 1 is the call name, group 2 the opening quote and group 3 the quoted path; the
     * backreference \2 makes the closing quote match the opening one, and the path may contain
     * neither quote character, so only a plain string literal as the first argument is seen.
     */
    public static final Pattern findImagePattern =
            Pattern.compile("\\b(findImages|findImage|scanQRFile)\\s*\\(\\s*(['\"])([^'\"]+)\\2");
    /**
     * Same group layout as findImagePattern; group 3 is a script reference, either a bare name or
     * "folder/name", which buildExport resolves and replaceReferences rewrites.
     */
    public static final Pattern runScriptPattern =
            Pattern.compile("\\b(runScriptArgs|runScript|require)\\s*\\(\\s*(['\"])([^'\"]+)\\2");

    // ==================== 脚本包导出 ====================

    /**
     * 构建脚本包导出数据：收集选中脚本、选中文件夹下的脚本及其依赖（runScript/runScriptArgs/require 引用），
     * 并收集脚本内引用的图片文件。会员功能校验。
     *
     * @param selected       用户选中的脚本列表
     * @param folderSelected 用户选中的文件夹路径列表
     */
    public static ExportBundle buildExport(MainActivity activity, List<ScriptManager.ScriptInfo> selected,
                                           List<String> folderSelected) {
        // The membership check runs before any repository access, so non-members get an exception
        // and no partial bundle.
        if (!MembershipManager.getInstance(activity).isMember()) {
            throw new IllegalStateException("脚本打包导出是会员功能，请先在 App 内开通会员");
        }
        ScriptRepository storage = ScriptRepository.getInstance(activity);
        // Keyed by script id in insertion order, so a script selected directly and again through a
        // folder appears once, in the order first seen.
        Map<String, ScriptManager.ScriptInfo> chosen = new LinkedHashMap<>();
        for (ScriptManager.ScriptInfo info : selected) {
            chosen.put(info.id, info);
        }
        for (String folder : folderSelected) {
            if (folder == null) continue;
            // An empty folder path yields an empty prefix, and every folder starts with "", so
            // selecting the root selects every script; for "a" the prefix "a/" matches "a/b" but
            // not "ab".
            String prefix = folder.isEmpty() ? "" : folder.concat("/");
            for (ScriptManager.ScriptInfo info : storage.getScripts()) {
                if (!chosen.containsKey(info.id) && (info.folder.equals(folder) || info.folder.startsWith(prefix))) {
                    chosen.put(info.id, info);
                }
            }
        }

        // 依赖收集：按名称或「文件夹/名称」解析被引用的脚本
        ArrayDeque<ScriptManager.ScriptInfo> queue = new ArrayDeque<>(chosen.values());
        // visited starts with every chosen id, so visited.add below rejects both repeats and
        // cycles such as two scripts that runScript each other.
        Set<String> visited = new HashSet<>(chosen.keySet());
        while (!queue.isEmpty()) {
            // Breadth-first: each polled script's source is scanned, and any newly found
            // dependency is queued so its own references are followed too.
            String source = storage.readScriptSource(queue.poll().id);
            // A LinkedHashSet drops repeated references within one source while keeping their
            // first-seen order.
            Set<String> refs = new LinkedHashSet<>();
            Matcher matcher = runScriptPattern.matcher(source);
            while (matcher.find()) {
                String ref = matcher.group(3).trim();
                if (!ref.isEmpty()) refs.add(ref);
            }
            for (String ref : refs) {
                // The last slash splits the reference: "a/b/c" looks for name "c" in folder "a/b";
                // a reference with no slash, or only a leading one like "/x" (slash index 0), is
                // matched against names alone.
                int slash = ref.lastIndexOf('/');
                ScriptManager.ScriptInfo found = null;
                if (slash > 0) {
                    String refFolder = ref.substring(0, slash);
                    String refName = ref.substring(slash + 1);
                    for (ScriptManager.ScriptInfo info : storage.getScripts()) {
                        if (info.folder.equals(refFolder) && info.name.equals(refName)) { found = info; break; }
                    }
                } else {
                    for (ScriptManager.ScriptInfo info : storage.getScripts()) {
                        // With a bare name the first repository script of that name wins, whatever
                        // its folder.
                        if (info.name.equals(ref)) { found = info; break; }
                    }
                }
                // Unresolved references are dropped silently here; only newly visited scripts are
                // added and queued.
                if (found != null && visited.add(found.id)) {
                    chosen.put(found.id, found);
                    queue.add(found);
                }
            }
        }

        List<ScriptManager.ScriptInfo> scripts = new ArrayList<>();
        List<String> sources = new ArrayList<>();
        for (ScriptManager.ScriptInfo info : chosen.values()) {
            // Copies carry only id, name, folder, enabled, runCount and createdAt; sources is kept
            // as a parallel list, so scripts.get(i) and sources.get(i) always describe the same
            // script.
            ScriptManager.ScriptInfo copy = new ScriptManager.ScriptInfo();
            copy.id = info.id;
            copy.name = info.name;
            copy.folder = info.folder;
            copy.enabled = info.enabled;
            copy.runCount = info.runCount;
            copy.createdAt = info.createdAt;
            scripts.add(copy);
            sources.add(storage.readScriptSource(info.id));
        }

        // === 文件夹：选中文件夹、其子文件夹及脚本所在文件夹的全部上级路径 ===
        List<ScriptManager.FolderInfo> folders = new ArrayList<>();
        Map<String, ScriptManager.FolderInfo> folderByPath = new HashMap<>();
        ScriptRepository folderStore = ScriptRepository.getInstance(activity);
        ArrayList<ScriptManager.FolderInfo> allFolders = new ArrayList<>();
        // Walks the whole folder tree from the root "" so any selected folder can be matched
        // against its descendants by path.
        collectFolders(folderStore, "", allFolders, new HashSet<>());
        for (ScriptManager.FolderInfo fi : allFolders) {
            folderByPath.put(fi.path, fi);
        }
        LinkedHashSet<String> folderPaths = new LinkedHashSet<>();
        for (String folder : folderSelected) {
            if (folder != null && !folder.isEmpty()) {
                // The selected folder itself is added with its ancestors even when no folder
                // record exists for it.
                addAncestorPaths(folder, folderPaths);
                for (ScriptManager.FolderInfo fi : folderByPath.values()) {
                    // Descendants of a selected folder, e.g. "a/b/c" for "a", are added with all
                    // their ancestors so the tree stays connected in the package.
                    if (fi.path.equals(folder) || fi.path.startsWith(folder.concat("/"))) {
                        addAncestorPaths(fi.path, folderPaths);
                    }
                }
            }
        }
        for (ScriptManager.ScriptInfo info : scripts) {
            if (info.folder != null && !info.folder.isEmpty()) {
                // Every exported script's folder chain is included, so a dependency pulled in from
                // an unselected folder still gets its folder entries.
                addAncestorPaths(info.folder, folderPaths);
            }
        }
        List<String> sortedPaths = new ArrayList<>(folderPaths);
        // Paths are ordered with the shared comparator before records are resolved, and that order
        // is the order folders.json is written in.
        sortedPaths.sort(new SharedComparator(15));
        List<ScriptManager.FolderInfo> resolved = new ArrayList<>();
        for (String path : sortedPaths) {
            ScriptManager.FolderInfo fi = folderByPath.get(path);
            // Paths with no stored record get a synthesized one: for "a/b" the name is "b" and
            // createdAt is 0.
            if (fi == null) {
                fi = new ScriptManager.FolderInfo();
                fi.path = path;
                int slash = path.lastIndexOf('/');
                fi.name = slash >= 0 ? path.substring(slash + 1) : path;
                fi.createdAt = 0L;
            }
            resolved.add(fi);
        }
        for (ScriptManager.FolderInfo fi : resolved) {
            ScriptManager.FolderInfo copy = new ScriptManager.FolderInfo();
            copy.path = fi.path;
            copy.name = fi.name;
            copy.createdAt = fi.createdAt;
            folders.add(copy);
        }

        // === 图片：只收集 images 目录内存在的文件，其余记为缺失 ===
        List<String> missing = new ArrayList<>();
        File externalDir = activity.getExternalFilesDir(null);
        // Images live in "images" under the external files directory, falling back to internal
        // files when external storage is unavailable; importPackage picks the directory by the
        // same rule.
        File imagesDir = new File(externalDir == null ? activity.getFilesDir() : externalDir, "images");
        Set<String> imageRefs = new LinkedHashSet<>();
        for (String source : sources) {
            Set<String> refs = new LinkedHashSet<>();
            if (source != null) {
                Matcher matcher = findImagePattern.matcher(source);
                while (matcher.find()) {
                    String raw = matcher.group(3);
                    String ref = "";
                    if (raw != null) {
                        // Normalizes backslashes and strips any number of leading "./", so
                        // "./img\a.png" becomes "img/a.png" and matches the same file as
                        // "img/a.png".
                        ref = raw.trim().replace('\\', '/');
                        while (ref.startsWith("./")) ref = ref.substring(2);
                    }
                    if (!ref.isEmpty()) refs.add(ref);
                }
            }
            imageRefs.addAll(refs);
        }
        List<PackageImage> images = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String ref : imageRefs) {
            // Absolute references are packed only if they name an existing file inside imagesDir;
            // with imagesDir "/x/images", "/x/images/sub/a.png" is stored as "sub/a.png", and
            // anything else is recorded as missing.
            if (ref.startsWith("/")) {
                File imgFile = new File(ref);
                String root = imagesDir.getAbsolutePath() + File.separator;
                String absolutePath = imgFile.getAbsolutePath();
                if (imgFile.isFile() && absolutePath.startsWith(root)) {
                    String rel = absolutePath.substring(root.length()).replace(File.separatorChar, '/');
                    if (!seen.add(rel)) continue;
                    PackageImage img = new PackageImage();
                    img.name = rel;
                    img.file = imgFile;
                    images.add(img);
                    continue;
                }
                missing.add(ref);
                continue;
            }
            // Relative references containing ".." are never resolved and are recorded as missing.
            if (ref.contains("..")) {
                missing.add(ref);
                continue;
            }
            File imgFile = new File(imagesDir, ref);
            if (!imgFile.isFile()) {
                missing.add(ref);
                continue;
            }
            // seen is shared with the absolute branch, so an absolute and a relative reference to
            // the same file produce one image entry.
            if (!seen.add(ref)) continue;
            PackageImage img = new PackageImage();
            img.name = ref;
            img.file = imgFile;
            images.add(img);
        }

        ExportBundle bundle = new ExportBundle();
        bundle.scripts = scripts;
        bundle.sources = sources;
        bundle.folders = folders;
        bundle.images = images;
        bundle.missing = missing;
        String version = "";
        // A failed or null versionName lookup leaves the version as "" rather than aborting the
        // export.
        try {
            String versionName = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
            if (versionName != null) version = versionName;
        } catch (Exception ignored) {}
        bundle.version = version;
        return bundle;
    }

    // ==================== 导入 ====================

    public static PackageSummary readPackageSummary(Context ctx, Uri uri) throws IOException {
        // Reads the archive once for display only: script names with folders, folder paths and an
        // image count, without touching the repository.
        PackageSummary pkg = new PackageSummary();
        InputStream is = ctx.getContentResolver().openInputStream(uri);
        if (is == null) throw new IOException("无法读取文件");
        try (ZipInputStream zis = new ZipInputStream(is)) {
            ZipEntry entry;
            boolean hasIndex = false;
            while ((entry = zis.getNextEntry()) != null) {
                String name = entry.getName();
                // Entries are matched by exact name, so index.json inside a subdirectory of the
                // ZIP is not recognized.
                if ("index.json".equals(name)) {
                    String json = readEntryText(zis);
                    List<Map<String, Object>> entries =
                            (List<Map<String, Object>>) gson.fromJson(json, MapListType.objectMapListType);
                    if (entries != null) {
                        for (Map<String, Object> e : entries) {
                            Object n = e.get("name");
                            Object f = e.get("folder");
                            // Entries without a name are skipped; scriptNames and scriptFolders
                            // are appended together so their indices stay aligned, with "" for a
                            // missing folder.
                            if (n != null) {
                                pkg.scriptNames.add(n.toString());
                                pkg.scriptFolders.add(f != null ? f.toString() : "");
                            }
                        }
                    }
                    hasIndex = true;
                } else if ("folders.json".equals(name)) {
                    String json = readEntryText(zis);
                    List<Map<String, Object>> entries =
                            (List<Map<String, Object>>) gson.fromJson(json, MapListType.objectMapListType);
                    if (entries != null) {
                        for (Map<String, Object> e : entries) {
                            Object p = e.get("path");
                            if (p != null) pkg.folderPaths.add(p.toString());
                        }
                    }
                } else if (name.startsWith("images/") && !entry.isDirectory()) {
                    // Every non-directory entry under images/ is counted, whether or not any
                    // script refers to it.
                    pkg.imageCount++;
                }
                zis.closeEntry();
            }
            // index.json is required; folders.json and images are optional. The check runs after
            // the loop, so index.json may appear anywhere in the ZIP.
            if (!hasIndex) throw new IOException("不是有效的 .rpkg 脚本包（缺少 index.json）");
        }
        return pkg;
    }

    /**
     * Order matters: all entries are buffered first, then folders, scripts, images, rename maps
     * and reference rewrites follow, because the rewrite step needs both the stored script names
     * and the final image names from earlier steps.
     */
    public static PackageResult importPackage(Context ctx, Uri uri, String targetFolder) throws IOException {
        ScriptRepository storage = ScriptRepository.getInstance(ctx);
        File externalDir = ctx.getExternalFilesDir(null);
        File imagesDir = new File(externalDir != null ? externalDir : ctx.getFilesDir(), "images");
        // Creates the images directory up front so image writes below can assume it exists.
        if (!imagesDir.exists()) imagesDir.mkdirs();

        PackageResult result = new PackageResult(1);
        Map<String, String> scriptSources = new LinkedHashMap<>();
        Map<String, byte[]> imageBytes = new LinkedHashMap<>();

        InputStream is = ctx.getContentResolver().openInputStream(uri);
        if (is == null) throw new IOException("无法读取文件");

        String indexJson = null;
        String foldersJson = null;
        try (ZipInputStream zis = new ZipInputStream(is)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String name = entry.getName();
                // Directory entries are closed and skipped; only file entries carry data.
                if (entry.isDirectory()) { zis.closeEntry(); continue; }
                if ("index.json".equals(name)) {
                    indexJson = readEntryText(zis);
                } else if ("folders.json".equals(name)) {
                    foldersJson = readEntryText(zis);
                } else if (name.startsWith("scripts/") && name.endsWith(".js")) {
                    // Strips the "scripts/" prefix and ".js" suffix: "scripts/a.js" gives key "a"
                    // and "scripts/x/y.js" gives "x/y"; these keys match the "file" values that
                    // writePackage puts in index.json.
                    String scriptName = name.substring("scripts/".length(),
                            name.length() - 3);
                    scriptSources.put(scriptName, readEntryText(zis));
                } else if (name.startsWith("images/") && !name.equals("images/")) {
                    // 7 is the length of "images/", so "images/sub/a.png" is kept as "sub/a.png";
                    // whole images are held in memory until written below.
                    String imgName = name.substring(7);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = zis.read(buf)) > 0) baos.write(buf, 0, len);
                    imageBytes.put(imgName, baos.toByteArray());
                }
                zis.closeEntry();
            }
        }

        // Unlike the summary reader, the index is checked only after the whole archive has been
        // buffered.
        if (indexJson == null) throw new IOException("无效的 .rpkg 文件：缺少 index.json");
        Type mapListType = MapListType.objectMapListType;
        List<Map<String, Object>> indexList = (List<Map<String, Object>>) gson.fromJson(indexJson, mapListType);
        if (indexList == null) indexList = new ArrayList<>();

        if (foldersJson != null) {
            List<Map<String, Object>> folderList =
                    (List<Map<String, Object>>) gson.fromJson(foldersJson, mapListType);
            if (folderList != null) {
                // Folders are ordered with the shared comparator before creation; createFolders
                // builds each path segment by segment regardless.
                folderList.sort(new SharedComparator(14));
                for (Map<String, Object> folderEntry : folderList) {
                    Object path = folderEntry.get("path");
                    if (path == null) continue;
                    // Package folders are re-rooted under targetFolder, e.g. target "imp" and path
                    // "lib" give "imp/lib"; an empty target leaves paths unchanged.
                    String effectivePath = joinPath(targetFolder, path.toString());
                    createFolders(storage, effectivePath);
                }
            }
        }

        // Source texts in ZIP order, used as a positional fallback when an index entry has no
        // usable "file" value.
        List<String> sourceOrder = new ArrayList<>(scriptSources.values());
        List<ImportedScript> records = new ArrayList<>();
        for (int i = 0; i < indexList.size(); i++) {
            Map<String, Object> meta = indexList.get(i);
            String name = meta.get("name") != null ? meta.get("name").toString() : "未命名";
            String folder = meta.get("folder") != null ? meta.get("folder").toString() : "";
            // A missing "enabled" means enabled; otherwise only a JSON boolean true counts, so the
            // string "true" is treated as disabled.
            boolean enabled = meta.get("enabled") == null || Boolean.TRUE.equals(meta.get("enabled"));

            String file = meta.get("file") != null ? meta.get("file").toString() : null;
            String source;
            // Lookup by "file" first, then by the entry's position among script files; an entry
            // with neither is skipped and not counted.
            if (file != null && scriptSources.containsKey(file)) source = scriptSources.get(file);
            else if (i < sourceOrder.size()) source = sourceOrder.get(i);
            else continue;
            if (source == null) source = "";

            String effectiveFolder = joinPath(targetFolder, folder);
            createFolders(storage, effectiveFolder);
            // The stored name returned in info may differ from the package name, which is why both
            // are recorded below.
            ScriptManager.ScriptInfo info = storage.addScript(name, source, effectiveFolder);
            if (!enabled) {
                String id = info.id;
                // After addScript, the matching in-memory record's enabled flag is flipped and the
                // list saved again.
                for (ScriptManager.ScriptInfo s : storage.scripts) {
                    if (s.id.equals(id)) { s.enabled = !s.enabled; storage.saveScripts(); break; }
                }
            }
            result.scriptCount++;
            result.items.add(info.name);

            // id = new id, packageName/packageFolder = name/folder in the package,
            // storedName/storedFolder = stored name/folder, source = source as imported.
            ImportedScript imported = new ImportedScript();
            imported.id = info.id;
            imported.packageName = name;
            imported.packageFolder = folder;
            imported.storedName = info.name;
            imported.storedFolder = info.folder;
            imported.source = source;
            records.add(imported);
        }

        // === 图片导入：内容相同则跳过，否则按规则重命名（"名称 (2).ext" / "名称 (3).ext"） ===
        LinkedHashMap<String, String> finalImageName = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> entry : imageBytes.entrySet()) {
            String relPath = entry.getKey().replace('\\', '/');
            // Only relative paths without ".." are written, so every image lands inside imagesDir;
            // others are skipped without being counted.
            if (relPath.startsWith("/") || relPath.contains("..")) continue;
            File outFile = new File(imagesDir, relPath);
            File parent = outFile.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();

            if (outFile.exists()) {
                if (outFile.isFile()) {
                    byte[] existing;
                    try (FileInputStream fis = new FileInputStream(outFile)) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream(
                                (int) Math.max(0L, Math.min(outFile.length(), Integer.MAX_VALUE)));
                        byte[] buf = new byte[8192];
                        int len;
                        while ((len = fis.read(buf)) > 0) baos.write(buf, 0, len);
                        existing = baos.toByteArray();
                    } catch (IOException ignored) {
                        existing = null;
                    }
                    // An existing file with identical bytes is left as is and the package image is
                    // neither written nor counted.
                    if (existing != null && Arrays.equals(existing, entry.getValue())) continue;
                }
                // dir keeps the subdirectory part with its trailing slash, so the recorded new
                // name stays relative to imagesDir, e.g. "sub/".
                String dir = relPath.contains("/") ? relPath.substring(0, relPath.lastIndexOf('/') + 1) : "";
                String stem;
                String ext;
                String fname = outFile.getName();
                int dot = fname.lastIndexOf('.');
                // dot > 0 keeps a leading-dot name like ".hidden" whole as the stem with no
                // extension.
                if (dot > 0) {
                    stem = fname.substring(0, dot);
                    ext = fname.substring(dot);
                } else {
                    stem = fname;
                    ext = "";
                }
                int n = 2;
                // Tries "a (2).png", then "a (3).png" and so on until the name is free; for
                // "sub/a.png" the mapping becomes "sub/a.png" → "sub/a (2).png".
                do {
                    outFile = new File(parent, stem + " (" + n + ")" + ext);
                    n++;
                } while (outFile.exists());
                // This mapping also applies when the existing path is a directory, since only
                // files are compared for equal content.
                finalImageName.put(relPath, dir + outFile.getName());
            }
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                fos.write(entry.getValue());
            }
            result.imageCount++;
        }

        // === 脚本重命名 ===
        Map<String, Integer> packageNameCount = new HashMap<>();
        // Counts how many imported scripts share each package name, so bare-name rewrites are only
        // made when unambiguous.
        for (ImportedScript imported : records) {
            packageNameCount.put(imported.packageName, packageNameCount.getOrDefault(imported.packageName, 0) + 1);
        }
        LinkedHashMap<String, String> nameOverrides = new LinkedHashMap<>();
        for (ImportedScript imported : records) {
            // Names containing "/" are not mapped.
            if (imported.packageName.contains("/")) continue;
            // Maps the package location to the stored one. For example, packageFolder "lib",
            // packageName "util", storedFolder "imp/lib" and storedName "util" give "lib/util" →
            // "imp/lib/util".
            String fromKey = joinPath(imported.packageFolder, imported.packageName);
            String toPath = joinPath(imported.storedFolder, imported.storedName);
            // The folder-qualified key is mapped whenever the script's full path changed,
            // including when only targetFolder moved it.
            if (!fromKey.equals(toPath)) nameOverrides.put(fromKey, toPath);
            // A bare reference such as "util" is rewritten only when exactly one imported script
            // had that name and its stored name differs; with two scripts named "util" only
            // "lib/util"-style keys are rewritten.
            if (packageNameCount.getOrDefault(imported.packageName, 0) == 1 && !imported.packageName.equals(imported.storedName)) {
                nameOverrides.put(imported.packageName, imported.storedName);
            }
        }

        // === 引用更新 ===
        if (!nameOverrides.isEmpty() || !finalImageName.isEmpty()) {
            for (ImportedScript imported : records) {
                String content = imported.source;
                if (content == null) content = "";
                if (!nameOverrides.isEmpty()) {
                    content = replaceReferences(content, runScriptPattern, nameOverrides);
                }
                if (!finalImageName.isEmpty()) {
                    content = replaceReferences(content, findImagePattern, finalImageName);
                }
                // Only changed sources are written back; the null argument passes no new name.
                if (!content.equals(imported.source)) {
                    storage.updateScript(imported.id, null, content);
                }
            }
        }

        return result;
    }

    /**
     * 写 .rpkg 的实际内容：manifest.json、index.json、可选的 folders.json、
     * scripts/ 下的 .js 文件和 images/ 下的图片。
     */
    public static PackageResult writePackage(ExportBundle b, java.io.OutputStream out) throws IOException {
        // The bundle's scripts and sources lists must be the same length and aligned by index, as
        // buildExport produces them.
        String version = b.version;
        List<ScriptManager.ScriptInfo> scripts = b.scripts;
        List<String> sources = b.sources;
        List<ScriptManager.FolderInfo> folders = b.folders;
        List<PackageImage> images = b.images;
        List<String> missing = b.missing;

        Manifest manifest = new Manifest();
        // manifest.json：包格式、导出版本与时间、内容计数，以及未找到的图片引用
        manifest.folders = new ArrayList<>();
        manifest.version = version;
        // createdAt is set at write time, not when the bundle was built.
        manifest.createdAt = System.currentTimeMillis();
        manifest.scriptCount = scripts.size();
        manifest.imageCount = images.size();
        manifest.missingImages = new ArrayList<>(missing);
        if (folders != null) for (ScriptManager.FolderInfo fi : folders) manifest.folders.add(fi.path);

        List<String> safeNames = new ArrayList<>();
        Set<String> usedNames = new HashSet<>();
        for (ScriptManager.ScriptInfo info : scripts) {
            // Characters that are not usable in file names are replaced with "_", so "a/b" becomes
            // "a_b"; a null or blank name becomes "未命名".
            String safe = info.name != null ? info.name.replaceAll("[\\\\/:*?\"<>|]", "_") : "";
            if (safe.trim().isEmpty()) safe = "未命名";
            String unique = safe;
            int sfx = 2;
            // Duplicate file names get " (2)", " (3)" suffixes in order: two scripts named "x" are
            // written as "x" and "x (2)".
            while (usedNames.contains(unique)) {
                unique = safe + " (" + sfx + ")";
                sfx++;
            }
            usedNames.add(unique);
            safeNames.add(unique);
        }

        List<Map<String, Object>> indexEntries = new ArrayList<>();
        for (int i = 0; i < scripts.size(); i++) {
            ScriptManager.ScriptInfo info = scripts.get(i);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", info.name);
            // "file" records the unique file name so importPackage can map each index entry to its
            // scripts/ entry even when display names collide.
            entry.put("file", safeNames.get(i));
            entry.put("folder", info.folder);
            entry.put("enabled", info.enabled);
            indexEntries.add(entry);
        }

        // Closing the ZIP stream closes the buffered stream and the caller's out as well.
        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(out))) {
            writeEntry(zos, "manifest.json", gson.toJson(manifest));
            writeEntry(zos, "index.json", gson.toJson(indexEntries));

            // folders.json is omitted for a null or empty folder list, which readPackageSummary
            // and importPackage both accept.
            if (folders != null && !folders.isEmpty()) {
                List<Map<String, Object>> folderEntries = new ArrayList<>();
                for (ScriptManager.FolderInfo fi : folders) {
                    Map<String, Object> fe = new LinkedHashMap<>();
                    fe.put("path", fi.path);
                    fe.put("name", fi.name);
                    fe.put("createdAt", fi.createdAt);
                    folderEntries.add(fe);
                }
                writeEntry(zos, "folders.json", gson.toJson(folderEntries));
            }
            for (int i = 0; i < scripts.size(); i++) {
                writeEntry(zos, "scripts/" + safeNames.get(i) + ".js", sources.get(i));
            }

            for (PackageImage img : images) {
                // img.name is the path relative to imagesDir with "/" separators, so
                // subdirectories are kept inside images/ in the archive.
                String entryName = "images/" + img.name;
                File copy = img.file;
                zos.putNextEntry(new ZipEntry(entryName));
                try (FileInputStream fis = new FileInputStream(copy)) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = fis.read(buf)) > 0) {
                        zos.write(buf, 0, len);
                    }
                }
                zos.closeEntry();
            }
        }
        // scriptCount = scripts written, imageCount = images written, items = image references that
        // were not found.
        PackageResult result = new PackageResult(0);
        // Counts come from the bundle sizes, and items holds the missing image references rather
        // than written names.
        result.scriptCount = b.scripts.size();
        result.imageCount = b.images.size();
        result.items.addAll(b.missing);
        return result;
    }

    /** 把 path 及其所有上级路径加入 set。 */
    public static void addAncestorPaths(String path, LinkedHashSet<String> set) {
        // Adds the path and each parent: "a/b/c" adds "a/b/c", "a/b" and "a"; a leading slash
        // stops the walk, so "/a" adds only "/a".
        if (path == null || path.isEmpty()) return;
        String p = path;
        while (!p.isEmpty()) {
            set.add(p);
            int slash = p.lastIndexOf('/');
            if (slash > 0) p = p.substring(0, slash);
            else p = "";
        }
    }

    /** 递归收集 parent 下的全部文件夹，visited 防止重复。 */
    public static void collectFolders(ScriptRepository storage, String parent,
                                      ArrayList<ScriptManager.FolderInfo> out, HashSet<String> visited) {
        // Depth-first: each folder is added before its subfolders, and visited keyed by path
        // prevents revisiting a path returned twice.
        for (ScriptManager.FolderInfo info : storage.listSubfolders(parent)) {
            if (!visited.contains(info.path)) {
                visited.add(info.path);
                out.add(info);
                collectFolders(storage, info.path, out, visited);
            }
        }
    }

    /** 逐级创建 path 中的各个文件夹。 */
    public static void createFolders(ScriptRepository storage, String path) {
        // Splits on "/" and adds each segment under the path built so far: "a/b" calls
        // addFolder("a", "") then addFolder("b", "a"); empty segments, as in "a//b", are skipped.
        if (path == null || path.isEmpty()) return;
        String[] parts = path.split("/");
        StringBuilder parent = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) continue;
            storage.addFolder(part, parent.toString());
            if (parent.length() > 0) parent.append('/');
            parent.append(part);
        }
    }

    /** 以 "/" 连接两段路径，空段忽略。 */
    public static String joinPath(String parent, String child) {
        // Null and empty count as absent: ("a", "b") gives "a/b", ("a", "") gives "a", (null, "b")
        // gives "b" and both absent give "".
        boolean hasParent = parent != null && !parent.isEmpty();
        boolean hasChild = child != null && !child.isEmpty();
        if (hasParent && hasChild) return parent + "/" + child;
        if (hasParent) return parent;
        return hasChild ? child : "";
    }

    /**
     * Reads the rest of the current ZIP entry and decodes it as UTF-8; the caller closes the entry
     * afterwards.
     */
    public static String readEntryText(ZipInputStream zis) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = zis.read(buf)) > 0) baos.write(buf, 0, len);
        return baos.toString("UTF-8");
    }

    /** 按映射表替换 p 匹配到的引用（第 3 组）；没有任何替换时返回原串。 */
    public static String replaceReferences(String content, java.util.regex.Pattern p,
                                           LinkedHashMap<String, String> nameOverrides) {
        Matcher m = p.matcher(content);
        StringBuffer sb = new StringBuffer();
        boolean changed = false;
        while (m.find()) {
            // The raw match is looked up first, then a normalized form (trimmed, backslashes
            // turned into "/", leading "./" removed) so "./a.png" finds a mapping keyed by
            // "a.png".
            String refName = m.group(3);
            String newName = nameOverrides.get(refName);
            if (newName == null) {
                String norm = "";
                if (refName != null) {
                    norm = refName.trim().replace('\\', '/');
                    while (norm.startsWith("./")) norm = norm.substring(2);
                }
                newName = nameOverrides.get(norm);
            }
            String quote = m.group(2);
            // A replacement is skipped if it contains the original quote character or a line
            // break, or equals the raw text, so the rewritten literal stays a one-line string in
            // the same quotes.
            if (newName != null && (newName.indexOf(quote.charAt(0)) < 0)
                    && newName.indexOf('\n') < 0 && newName.indexOf('\r') < 0
                    && !newName.equals(refName)) {
                // The call is rebuilt as name + "(" + quoted new path, which drops any whitespace
                // that stood between the name and the parenthesis; quoteReplacement keeps "$" and
                // "\" literal.
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + "(" + quote + newName + quote));
                changed = true;
            } else {
                // Unchanged matches are copied back verbatim so appendTail reassembles the rest of
                // the source.
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(0)));
            }
        }
        m.appendTail(sb);
        // Returning the original instance when nothing changed lets the caller's equals check skip
        // the write cheaply.
        return changed ? sb.toString() : content;
    }

    /**
     * Writes one complete entry per call, encoded as UTF-8 to match readEntryText on import.
     */
    public static void writeEntry(ZipOutputStream zos, String name, String text) throws IOException {
        zos.putNextEntry(new ZipEntry(name));
        zos.write(text.getBytes("UTF-8"));
        zos.closeEntry();
    }
}
