/*
 * Browses a file tree rooted at the app's private external files directory, with currentDir as the
 * navigation state that the list, breadcrumb and title methods all read. onCreate resolves rootDir
 * and wires the views, and onResume fills the list. Back navigation moves currentDir to its
 * parent, then rebuilds the list, breadcrumbs and title in that order. loadFiles turns each
 * directory listing into FileEntry rows, folders first, for the adapter; per-entry actions open a
 * file through a chooser of other apps, show details, confirm deletion, show a rename dialog or
 * copy the path. A selection mode held on the adapter suspends reloading and changes what Back
 * does until exitSelectionMode clears it.
 */
package com.bratedex.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 文件管理器 Activity，提供文件浏览、打开、删除、重命名、详情和复制路径功能
 */
public class FileManagerActivity extends AppCompatActivity {

    // ===== 视图组件 =====
    public RecyclerView recyclerView;
    /**
     * Horizontal row that refreshBreadcrumbs empties and refills with label and separator
     * TextViews after each navigation.
     */
    public LinearLayout breadcrumbContainer;
    /**
     * Shown in place of recyclerView when loadFiles produces no entries; loadFiles always sets
     * both visibilities together.
     */
    public View emptyView;
    /**
     * This activity reads and writes the adapter's items, selectedPositions and selectionMode
     * fields directly, so list contents and selection state live there.
     */
    public FileListAdapter adapter;

    // ===== 文件位置与路径 =====
    /** 文件管理器的"根目录"：应用外部存储私有目录，即 <code>getExternalFilesDir(null)</code> */
    public File rootDir;
    /** 当前正显示的目录，初始等于 rootDir */
    public File currentDir;
    public static final int DEFAULT_MODE = 0;
    /**
     * Holds the select-all and batch-delete buttons; exitSelectionMode hides it with GONE.
     */
    public View bottomActionBar;
    public TextView selectAllButton;
    public TextView batchDeleteButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_manager);

        // 工具栏
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("文件管理");
        }

        // 确保状态栏图标为浅色（白色）
        View decorView = getWindow().getDecorView();
        // ANDing with the complement clears only the light-status-bar flag and keeps every other
        // system UI flag as it was.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // 初始化根目录：使用应用私有外部存储目录
        rootDir = getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, and later methods
        // dereference rootDir, so the activity finishes and returns before any view is bound;
        // onResume is not reached after finish() in onCreate.
        if (rootDir == null) {
            Toast.makeText(this, "无法访问外部存储", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        currentDir = rootDir;

        // 初始化视图
        recyclerView = findViewById(R.id.recycler_files);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        breadcrumbContainer = findViewById(R.id.breadcrumb_container);
        emptyView = findViewById(R.id.empty_view);

        bottomActionBar = findViewById(R.id.bottom_action_bar);
        selectAllButton = findViewById(R.id.btn_select_all);
        batchDeleteButton = findViewById(R.id.btn_batch_delete);
        // Both buttons use the same listener class and differ only in the integer argument, 0 or
        // 1.
        selectAllButton.setOnClickListener(new FileSelectClickListener(this, 0));
        batchDeleteButton.setOnClickListener(new FileSelectClickListener(this, 1));

        // 创建适配器
        adapter = new FileListAdapter(new ui.ActivityRef(this));
        recyclerView.setAdapter(adapter);
        adapter.onSelectionChanged = new BackgroundTaskRunnable(6, this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // loadFiles replaces items and clears selectedPositions, so reloading is skipped while
        // selection mode is on to keep the user's selection intact on returning to the screen.
        if (!adapter.selectionMode) {
            loadFiles();
            refreshBreadcrumbs();
        }
    }

    @Override
    public final void onBackPressed() {
        // Back first leaves selection mode; only when that is off does it climb one directory, and
        // only at the root does it fall through to the default behaviour.
        if (adapter.selectionMode) {
            exitSelectionMode();
        } else if (currentDir != null && !currentDir.getAbsolutePath().equals(rootDir.getAbsolutePath())) {
            if (adapter.selectionMode) {
                exitSelectionMode();
            }
            // 返回上一级目录
            currentDir = currentDir.getParentFile();
            // getParentFile returns null for a path with no parent, so rootDir is used in that
            // case.
            if (currentDir == null) {
                currentDir = rootDir;
            }
            // The list, breadcrumbs and title are all derived from currentDir, so each is rebuilt
            // after it changes.
            loadFiles();
            refreshBreadcrumbs();
            updateTitle();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // The toolbar's up arrow takes the same path as Back, including leaving selection mode
        // first.
        onBackPressed();
        return true;
    }

    // ================================================================
    //  文件列表加载
    // ================================================================

    public final void loadFiles() {
        // listFiles returns null when currentDir cannot be listed; entries then stays empty and
        // the empty view is shown.
        File[] files = currentDir.listFiles();
        List<FileEntry> entries = new ArrayList<>();

        if (files != null) {
            // 先分组：目录和文件，各自内部排序
            List<File> dirs = new ArrayList<>();
            List<File> fileList = new ArrayList<>();

            for (File f : files) {
                if (f.isDirectory()) {
                    dirs.add(f);
                } else {
                    fileList.add(f);
                }
            }

            // Folders and files are sorted separately and folders are appended first, so every
            // folder precedes every file; order within each group comes from SharedComparator.
            Collections.sort(dirs, new SharedComparator(5));
            Collections.sort(fileList, new SharedComparator(6));

            // One formatter is built per load and reused for every entry's minute-precision date.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

            // 添加目录
            for (File dir : dirs) {
                FileEntry entry = new FileEntry();
                entry.file = dir;
                // isDirectory marks the entry as a directory. confirmDelete and showDetails branch on
                // it, so it must stay true only for folders.
                entry.isDirectory = true;
                entry.name = dir.getName();
                // Counts direct children only, files and folders alike, unlike the recursive
                // countFiles; a folder that cannot be listed shows 0 项.
                int childCount = 0;
                File[] children = dir.listFiles();
                if (children != null) childCount = children.length;
                entry.description = childCount + " 项";
                entry.dateText = sdf.format(new Date(dir.lastModified()));
                entry.iconRes = R.drawable.ic_folder;
                // iconTint holds an ARGB color for the icon here and in every branch below.
                entry.iconTint = 0xFFFFA000; // Amber 文件夹黄 #FFA000
                entry.isImage = false;
                entries.add(entry);
            }

            // 添加文件
            for (File file : fileList) {
                FileEntry entry = new FileEntry();
                entry.file = file;
                entry.isDirectory = false;
                entry.name = file.getName();
                entry.description = formatFileSize(file.length());
                entry.dateText = sdf.format(new Date(file.lastModified()));

                // 根据扩展名区分图标和颜色
                String name = entry.name.toLowerCase();
                if (name.endsWith(".js")) {
                    entry.iconRes = R.drawable.ic_code_snippet;
                    entry.iconTint = 0xFF4CAF50; // Green 绿色
                    entry.isImage = false;
                } else if (name.endsWith(".json")) {
                    entry.iconRes = R.drawable.ic_json;
                    entry.iconTint = 0xFFFF9800; // Orange 橙色
                    entry.isImage = false;
                } else if (name.endsWith(".html") || name.endsWith(".htm")) {
                    entry.iconRes = R.drawable.ic_html;
                    entry.iconTint = 0xFFE91E63; // Pink 粉色
                    entry.isImage = false;
                } else if (name.endsWith(".rpkg")) {
                    entry.iconRes = R.drawable.ic_import;
                    entry.iconTint = 0xFF6C9CFF;  // #6C9CFF
                    entry.isImage = false;
                } else if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")
                        || name.endsWith(".bmp")) {
                    entry.iconRes = R.drawable.ic_gallery;
                    entry.iconTint = 0xFF2196F3; // Blue 蓝色
                    // isImage is true only for the image extensions in this branch.
                    entry.isImage = true;
                } else if (name.endsWith(".mp4") || name.endsWith(".avi") || name.endsWith(".mkv")) {
                    entry.iconRes = R.drawable.ic_play;
                    entry.iconTint = 0xFFFF5722;  // 深橙红 #FF5722
                    entry.isImage = false;
                } else if (name.endsWith(".txt") || name.endsWith(".log") || name.endsWith(".xml")) {
                    entry.iconRes = R.drawable.ic_file;
                    entry.iconTint = 0xFF78909C;  // Blue Grey 浅灰蓝 #78909C
                    entry.isImage = false;
                } else {
                    entry.iconRes = R.drawable.ic_file;
                    entry.iconTint = 0xFF9E9E9E;  // 中灰 #9E9E9E
                    entry.isImage = false;
                }

                entries.add(entry);
            }
        }

        // Replacing items and clearing selectedPositions together keeps old positions from
        // pointing at rows of the new listing; notifyDataSetChanged then redraws every row.
        adapter.items = entries;
        adapter.selectedPositions.clear();
        adapter.notifyDataSetChanged();

        // 更新空状态
        boolean isEmpty = entries.isEmpty();
        recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    // ================================================================
    //  面包屑导航
    // ================================================================
    public final void addBreadcrumbItem(String label, final String path, boolean active) {
        TextView tv = new TextView(this);
        tv.setText(label);
        tv.setTextSize(13);
        tv.setTextColor(ContextCompat.getColor(this,
                active ? R.color.breadcrumb_active : R.color.breadcrumb_inactive));
        tv.setPadding(8, 0, 8, 0);

        // Only inactive crumbs get a listener, so the current directory's crumb cannot be tapped;
        // the listener receives the root-relative path, "" for the root.
        if (!active) {
            tv.setOnClickListener(new ClickListener(this, 6, path));
        }

        breadcrumbContainer.addView(tv);
    }

    public final void refreshBreadcrumbs() {
        // Crumbs are rebuilt from scratch so views never accumulate across navigations.
        breadcrumbContainer.removeAllViews();

        String rootPath = rootDir.getAbsolutePath();
        String currentPath = currentDir.getAbsolutePath();
        String relativePath;
        // relativePath is currentDir relative to rootDir without a leading slash, e.g. root
        // /x/files and current /x/files/a/b give a/b; adding "/" before startsWith keeps /x/files2
        // from matching, and any path outside the root shows as the root alone.
        if (currentPath.equals(rootPath)) {
            relativePath = "";
        } else if (currentPath.startsWith(rootPath + "/")) {
            relativePath = currentPath.substring(rootPath.length() + 1);
        } else {
            relativePath = "";
        }

        // 根路径
        addBreadcrumbItem("Files", "", relativePath.isEmpty());

        // 每段路径（从根目录开始逐级累加）
        if (!relativePath.isEmpty()) {
            String[] parts = relativePath.split("/");
            StringBuilder ancestor = new StringBuilder();

            // Each crumb's path is the prefix up to and including its segment: for a/b the crumbs
            // get a and a/b and only b is active; the slash is appended after the crumb, so
            // segmentPath never ends with one.
            for (int i = 0; i < parts.length; i++) {
                ancestor.append(parts[i]);
                String segmentPath = ancestor.toString();
                boolean isLastSegment = (i == parts.length - 1);

                // 分隔符
                TextView separator = new TextView(this);
                separator.setText("›");
                separator.setTextSize(13);
                separator.setTextColor(ContextCompat.getColor(this, R.color.breadcrumb_inactive));
                separator.setPadding(4, 0, 4, 0);
                breadcrumbContainer.addView(separator);

                addBreadcrumbItem(parts[i], segmentPath, isLastSegment);

                if (i < parts.length - 1) {
                    ancestor.append("/");
                }
            }
        }

        // 面包屑加载完成后滚动到末尾
        final HorizontalScrollView breadcrumbScroll = findViewById(R.id.breadcrumb_scroll);
        // Posting queues the runnable on the UI thread to run after this method returns, once the
        // crumbs added above can be laid out.
        breadcrumbScroll.post(new ScrollToEndRunnable(breadcrumbScroll, 0));
    }

    public final void updateTitle() {
        // At the root the fixed title is shown, elsewhere the current folder's own name, matching
        // the last crumb.
        if (getSupportActionBar() != null) {
            String rootPath = rootDir.getAbsolutePath();
            String currentPath = currentDir.getAbsolutePath();
            if (currentPath.equals(rootPath)) {
                getSupportActionBar().setTitle("文件管理");
            } else {
                getSupportActionBar().setTitle(currentDir.getName());
            }
        }
    }

    // ================================================================
    //  单项操作
    // ================================================================

    public final void openFile(FileEntry entry) {
        try {
            // The file is exposed as a content URI from the FileProvider whose authority is the
            // package name plus .fileprovider; getUriForFile throws if the file is outside the
            // provider's configured paths, which lands in the catch below.
            android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", entry.file);
            String mimeType = getMimeType(entry.name);
            android.content.Intent viewIntent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
            viewIntent.setDataAndType(uri, mimeType);
            // The read grant lets the receiving app open the content URI.
            viewIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // 查询所有可处理该 Intent 的应用
            android.content.pm.PackageManager pm = getPackageManager();
            java.util.List<android.content.pm.ResolveInfo> resInfoList =
                    pm.queryIntentActivities(viewIntent, 0);

            java.util.List<android.content.Intent> targetIntents = new java.util.ArrayList<>();
            // This app's own activities are dropped so only other apps are offered; each remaining
            // one gets a copy of the intent pinned to its package.
            for (android.content.pm.ResolveInfo ri : resInfoList) {
                // 排除自己的包名
                if (!ri.activityInfo.packageName.equals(getPackageName())) {
                    android.content.Intent targeted = new android.content.Intent(viewIntent);
                    targeted.setPackage(ri.activityInfo.packageName);
                    targetIntents.add(targeted);
                }
            }

            // When no other app handles the MIME type, for example application/octet-stream for an
            // unknown extension, details are shown instead.
            if (targetIntents.isEmpty()) {
                // 没有外部应用可打开 → 直接弹出详情
                showDetails(entry);
            } else {
                // 有外部应用 → 弹出选择对话框（自定义应用列表经由 INITIAL_INTENTS 注入）
                android.content.Intent chooser = android.content.Intent.createChooser(
                        targetIntents.remove(0), "选择应用");
                // The first targeted intent becomes the chooser's main intent and the rest go in
                // EXTRA_INITIAL_INTENTS; remove(0) keeps the first from being listed twice.
                chooser.putExtra(android.content.Intent.EXTRA_INITIAL_INTENTS,
                        targetIntents.toArray(new android.content.Intent[0]));
                startActivity(chooser);
            }
        } catch (Exception e) {
            // Any exception while building or starting the intents shows its message and falls
            // back to the details dialog.
            Toast.makeText(this, "无法打开: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            // 异常也回退显示详情
            showDetails(entry);
        }
    }

    public final void copyPathToClipboard(FileEntry entry) {
        // The absolute path is copied, not the root-relative form that showDetails displays.
        String path = entry.file.getAbsolutePath();
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("文件路径", path));
        Toast.makeText(this, "路径已复制", Toast.LENGTH_SHORT).show();
    }

    public final void confirmDelete(FileEntry entry) {
        String message;
        if (entry.isDirectory) {
            // The recursive count includes only files, so a folder holding just empty subfolders
            // gets the empty-folder message.
            int count = countFiles(entry.file);
            message = count > 0 ?
                    "文件夹「" + entry.name + "」包含 " + count + " 个文件，将全部删除" : "删除空文件夹「" + entry.name + "」？";
        } else {
            message = "确定删除「" + entry.name + "」？";
        }
        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this);
        b.setTitle("删除");
        b.setMessage(message);
        // Nothing is deleted unless the positive button is pressed; the null negative listener
        // only dismisses.
        b.setPositiveButton("删除", new FileActionListener(this, entry, 1));
        b.setNegativeButton("取消", null);
        b.show();
    }

    public final void showDetails(FileEntry entry) {
        String rootPath = rootDir.getAbsolutePath();
        String filePath = entry.file.getAbsolutePath();
        // Stripping rootPath leaves a leading slash, e.g. /a/b.txt; a path not under the root is
        // shown in full.
        String relativePath = filePath.startsWith(rootPath)
                ? filePath.substring(rootPath.length())
                : filePath;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        StringBuilder details = new StringBuilder();
        details.append("文件名: ").append(entry.name).append("\n");
        details.append("路径: ").append(relativePath).append("\n");
        if (entry.isDirectory) {
            int count = countFiles(entry.file);
            details.append("包含: ").append(count).append(" 个文件\n");
        } else {
            details.append("大小: ").append(formatFileSize(entry.file.length())).append("\n");
            int dotIndex = entry.name.lastIndexOf('.');
            // dotIndex > 0 skips names with no dot and names whose only dot is first, such as
            // .nomedia; the type shown keeps the dot, e.g. .json.
            if (dotIndex > 0) {
                details.append("类型: ").append(entry.name.substring(dotIndex)).append("\n");
            }
        }
        details.append("修改时间: ").append(sdf.format(new Date(entry.file.lastModified())));

        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this);
        b.setTitle("文件详情");
        b.setMessage(details.toString());
        b.setPositiveButton("确定", null);
        b.show();
    }

    public final void showRenameDialog(final FileEntry entry) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_input, null);
        final EditText et = dialogView.findViewById(R.id.et_dialog_input);
        et.setText(entry.name);
        et.setSelectAllOnFocus(true);
        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this);
        b.setTitle("重命名");
        b.setView(dialogView);
        // The positive listener is set through getButton after show(), since the button exists
        // only once the dialog is shown; this replaces the builder's handler, so dismissing is
        // left to the listener, which is given the dialog.
        b.setPositiveButton("确定", null);
        b.setNegativeButton("取消", null);
        final AlertDialog dialog = b.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new DialogConfirmClickListener(this, et, entry, dialog, 1));
    }

    public final void updateSelectionButtons() {
        // Counts come straight from the adapter, so this must run after selectedPositions changes;
        // e.g. 3 of 3 selected shows 删除 (3) in red and 取消全选.
        int selectedCount = adapter.selectedPositions.size();
        int totalCount = adapter.items.size();

        // 删除按钮：显示数量
        String deleteText = "删除 (" + selectedCount + ")";
        if (selectedCount > 0) {
            batchDeleteButton.setText(deleteText);
            batchDeleteButton.setTextColor(0xFFF44336); // 加深红色 #F44336
        } else {
            batchDeleteButton.setText(deleteText);
            batchDeleteButton.setTextColor(0xFF999999);
        }

        // 全选按钮：根据选中情况切换
        if (selectedCount > 0 && selectedCount == totalCount) {
            selectAllButton.setText("取消全选");
        } else {
            selectAllButton.setText("全选");
        }
    }

    public final void exitSelectionMode() {
        // Clearing the selection with the flag means the next selection mode starts with nothing
        // selected.
        adapter.selectionMode = false;
        adapter.selectedPositions.clear();
        adapter.notifyDataSetChanged();
        bottomActionBar.setVisibility(View.GONE);

        // 8dp converted to pixels, e.g. 24 px at density 3.0, applied to all four sides.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        recyclerView.setPadding(padding, padding, padding, padding);
    }

    // ================================================================
    //  工具方法
    // ================================================================

    public static int countFiles(File dir) {
        // 递归统计文件数量
        int count = 0;
        // Only regular files at any depth count; entries that are neither file nor directory, and
        // folders whose listFiles returns null, add 0.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isFile()) {
                    count++;
                } else if (child.isDirectory()) {
                    count += countFiles(child);
                }
            }
        }
        return count;
    }

    public static int deleteRecursively(File dir) {
        // 递归删除文件/目录，返回删除失败的数量
        int failed = 0;
        // Children go first because File.delete fails on a non-empty directory; each failure adds
        // 1, including the parent's when a child remains, so one undeletable file in a folder
        // returns 2 and 0 means everything was removed.
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    failed += deleteRecursively(child);
                }
            }
        }
        if (!dir.delete()) {
            failed++;
        }
        return failed;
    }

    public static String formatFileSize(long size) {
        // Thresholds use 1024: 1023 gives 1023 B, 1536 gives 1.5 KB, 3145728 gives 3.0 MB; larger
        // sizes stay in MB, and the decimal separator follows the default locale.
        if (size < 1024) return size + " B";
        if (size < 1024 * 1024) return String.format(Locale.getDefault(), "%.1f KB", size / 1024.0);
        return String.format(Locale.getDefault(), "%.1f MB", size / (1024.0 * 1024));
    }

    public static String getMimeType(String filename) {
        // Only the lowercased suffix is checked; .json is given text/plain, and anything
        // unmatched, such as .mkv, .avi or .rpkg, falls back to application/octet-stream.
        String lower = filename.toLowerCase();
        if (lower.endsWith(".js")) return "text/javascript";
        if (lower.endsWith(".json")) return "text/plain";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        if (lower.endsWith(".xml")) return "text/xml";
        if (lower.endsWith(".txt") || lower.endsWith(".log")) return "text/plain";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".bmp")) return "image/bmp";
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }
}
