/*
 * Runs the main script screen. It lists the subfolders and scripts of the current folder path,
 * keeps a stack of parent paths for back navigation and rebuilds a clickable breadcrumb row. It
 * switches between browsing, search and export selection: entering search leaves export mode, and
 * export is refused while searching. Searches run one at a time on a single background thread and
 * carry an increasing request id so older results can be told apart, while script source text is
 * cached per id under a lock and the cache is cleared on every resume. Package files arriving
 * through the launch intent or a later intent are summarized in a confirmation dialog before
 * import. Running a script first checks a daily free-run quota for non-members and a
 * running-script check, then hands the source to the device service.
 */
package com.bratedex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bratedex.app.ScriptManager.ScriptInfo;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import packaging.PackageSummary;
import app.core.PaywallDialog;
import task.HeightCapTask;
import ui.ActivityBase;
import ui.FolderPickerAdapter;
import widget.SearchTextWatcher;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * 主界面：脚本列表、面包屑导航、搜索与导出。
 */
public class MainActivity extends ActivityBase implements ScriptListHost {

    public static final int DEFAULT_INDEX = 0;

    /**
     * Assigned in onCreate from ScriptRepository.getInstance; every folder listing, source read
     * and search scan goes through it.
     */
    public ScriptRepository scriptManager;
    /**
     * Its items mix FolderInfo and ScriptInfo objects in collectScripts order, and this activity
     * sets its selectionMode, checkedKeys, selectedId and search fields directly.
     */
    public ScriptListAdapter scriptAdapter;
    public RecyclerView scriptList;
    public FloatingActionButton addFab;
    public LinearLayout breadcrumbContainer;

    // 搜索
    public View searchBar;
    public EditText searchInput;
    public CheckBox searchCodeCheckBox;
    /**
     * While true, refreshList and onResume rerun the search instead of loading the folder, and
     * back exits search before anything else.
     */
    public boolean searchMode = false;
    /**
     * runSearch copies the current value into each task, so a change only affects searches started
     * afterwards.
     */
    public boolean searchInCode = false;
    public List<ScriptInfo> searchResults = new ArrayList<>();
    /** 用于区分过期的搜索结果 */
    public int searchRequestId = 0;
    /** 搜索在后台线程执行 */
    public final ExecutorService searchExecutor = Executors.newSingleThreadExecutor();
    /** 搜索防抖任务 */
    public final Runnable searchDebounceTask = new DelayedActionRunnable(this, 2);
    /** 脚本内容缓存（按 id） */
    public final HashMap<String, LowerCaseHolder> contentCache = new HashMap<>();
    /**
     * contentCache is cleared in onResume and filled in filterScripts, and both go through this
     * lock.
     */
    public final Object contentLock = new Object();
    public TextView emptyStateView;

    // 导出
    public View exportBottomBar;
    public TextView selectAllButton;
    public TextView exportConfirmButton;
    /** 待导出的脚本（用于状态保存与恢复） */
    public ArrayList<ScriptInfo> exportScripts;
    /** 待导出的文件夹路径 */
    public ArrayList<String> exportFolderPaths;

    /**
     * Null until onCreateOptionsMenu runs; updateStopAllItem returns early while it is null.
     */
    public MenuItem stopAllItem;

    /** Toolbar 的「搜索」项，搜索模式下隐藏 */
    public MenuItem searchItem;
    /** 个人中心菜单项 */
    public MenuItem profileItem;

    /**
     * An empty string means the root. Nested folders are joined with "/", for example "a/b", and
     * this value drives collectScripts, the breadcrumb and the title.
     */
    public String currentPath = "";
    /**
     * Holds the parent paths to return to, oldest first. After navigateTo("a/b") it holds "" and
     * then "a", so back goes to "a" and then to the root.
     */
    public final Stack<String> folderHistory = new Stack<>();
    /** 后台 IO 线程 */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler created in onCreate; it posts the refresh task, removes the search
     * debounce and runs the delayed highlight step.
     */
    public Handler uiHandler;
    /** 导出进行中标记 */
    public final AtomicBoolean exporting = new AtomicBoolean(false);
    /** onCreate 中设为 true，onNewIntent 中设为 false；读取包失败时据此决定是否 finish */
    public boolean finishOnError = false;

    public ScriptInfo scriptAwaitingCapture;
    public long listHash = 0L;
    /**
     * Set by highlightScript just before it posts a follow-up task 1600 ms later with the same id.
     */
    public String highlightedId;

    /** onResume 时投递，onPause 时移除 */
    public androidx.activity.RepeatingTask refreshTask;

    /**
     * The three launchers are registered in onCreate, before the activity is started, as the
     * Activity Result API requires.
     */
    public ActivityResultLauncher exportLauncher;
    public ActivityResultLauncher captureLauncher;
    public ActivityResultLauncher<String[]> importLauncher;

    /**
     * 将 .rpkg 导入到指定文件夹。
     */
    public final void importPackage(Uri uri, String targetFolder) {
        // Runs on the calling thread. Any exception, such as an unreadable uri or a broken
        // archive, only shows its message in a toast and leaves the list untouched.
        try {
            PackageResult result = RpkgArchive.importPackage(this, uri, targetFolder);
            // Refreshes before the toast so the new scripts show at once; refreshList reruns the
            // search instead when search mode is on.
            refreshList();
            // With 3 scripts and 2 images the text is "已导入 3 个脚本，2 张图片"; with 0 images only the
            // script part is shown.
            StringBuilder msg = new StringBuilder("已导入 ");
            msg.append(result.scriptCount).append(" 个脚本");
            // In the message, result.scriptCount is the script count and result.imageCount the images.
            // Images are mentioned only when there is at least one.
            if (result.imageCount > 0) msg.append("，").append(result.imageCount).append(" 张图片");
            Toast.makeText(this, msg.toString(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "导入失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setToolbar(findViewById(R.id.toolbar));
        ((Toolbar) findViewById(R.id.toolbar)).setTitleTextAppearance(
                this, R.style.AppToolbar_Title);
        setTitle("BrateDex");

        // 状态栏使用深色文字
        Window w = getWindow();
        View decor = w.getDecorView();
        // The light-status-bar flag is ORed into the existing flags so that the flags already set
        // on the decor view are kept.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // Must be assigned before collectScripts builds the first adapter list and before saved
        // export ids are resolved below.
        scriptManager = ScriptRepository.getInstance(this);
        // Created before refreshTask is posted in onResume and before any delayed highlight runs.
        uiHandler = new Handler(Looper.getMainLooper());

        // 异步拉取服务端配置
        Runnable afterConfig = new DelayedActionRunnable(this, 0);
        // The config request is asynchronous, so the screen is built without waiting for it.
        ApiClient.requestAsync("GET", "/api/config", null, null,
                new ApiResponseCallback(getApplicationContext(), 1, afterConfig));
        // 刷新账户资料
        AccountManager.getInstance(this).refreshProfile();

        // 面包屑
        breadcrumbContainer = findViewById(R.id.breadcrumb_container);

        // 搜索栏
        searchBar = findViewById(R.id.search_bar);
        emptyStateView = findViewById(R.id.tv_empty_state);
        searchInput = searchBar.findViewById(R.id.et_search);
        searchCodeCheckBox = searchBar.findViewById(R.id.cb_search_code);
        ImageButton closeBtn = searchBar.findViewById(R.id.btn_search_close);

        searchInput.addTextChangedListener(new SearchTextWatcher(2, this));
        searchInput.setOnEditorActionListener(new EditorActionListener(this, 2));
        searchCodeCheckBox.setOnCheckedChangeListener(new SearchCodeSwitchListener(this));
        closeBtn.setOnClickListener(new MainActivityClickListener(this, 3));

        // 脚本列表
        scriptList = findViewById(R.id.recycler_scripts);
        scriptList.setLayoutManager(new LinearLayoutManager(this));
        // Normal mode leaves 88 dp below the list for the FAB; search mode uses 8 dp and export
        // mode 56 dp.
        setListBottomPadding(88);

        // currentPath is still "" here, so the first list is the root folder.
        scriptAdapter = new ScriptListAdapter(collectScripts(), this);
        scriptAdapter.selectionListener = new DelayedActionRunnable(this, 1);
        scriptList.setAdapter(scriptAdapter);

        // FAB
        addFab = findViewById(R.id.fab_add);
        addFab.setOnClickListener(new MainActivityClickListener(this, 0));

        // 导出底部栏
        exportBottomBar = findViewById(R.id.export_bottom_bar);
        selectAllButton = findViewById(R.id.btn_export_select_all);
        exportConfirmButton = findViewById(R.id.btn_export_confirm);
        selectAllButton.setOnClickListener(new MainActivityClickListener(this, 1));
        exportConfirmButton.setOnClickListener(new MainActivityClickListener(this, 2));

        // Activity Result API
        captureLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new MainResultCallback(this, 0));

        importLauncher = registerForActivityResult(
                new ActivityResultContracts.OpenDocument(),
                new MainResultCallback(this, 1));

        // CreateDocument with a generic binary MIME type lets the user pick where the exported
        // package file is written.
        exportLauncher = registerForActivityResult(
                new ActivityResultContracts.CreateDocument("application/octet-stream"),
                new MainResultCallback(this, 2));

        // 重建后恢复「导出选择」状态
        if (savedInstanceState != null) {
            // These keys match the ones written in onSaveInstanceState; only ids are saved, so
            // they are resolved back to live ScriptInfo objects here.
            ArrayList<String> ids = savedInstanceState.getStringArrayList("state_export_script_ids");
            if (ids != null) {
                ArrayList<String> folders = savedInstanceState.getStringArrayList("state_export_folder_paths");
                ArrayList<ScriptInfo> restored = new ArrayList<>();
                // Each saved id is matched against the repository's current scripts; an id that no
                // longer exists is dropped without notice.
                for (String id : ids) {
                    for (ScriptInfo s : scriptManager.getScripts()) {
                        if (s.id.equals(id)) { restored.add(s); break; }
                    }
                }
                // 任一非空就恢复：可能只导出了文件夹（restored 为空但 folders 非空）
                if (!restored.isEmpty() || (folders != null && !folders.isEmpty())) {
                    exportScripts = restored;
                    exportFolderPaths = folders != null ? folders : new ArrayList<>();
                }
            }
        }

        Intent deviceServiceIntent = new Intent(this, DeviceService.class);
        // The device service is started as a foreground service on every create, whether or not a
        // script is about to run.
        ContextCompat.startForegroundService(this, deviceServiceIntent);

        // 处理启动时携带的 .rpkg
        finishOnError = true;
        handleIncomingIntent(getIntent());

        // 悬浮球：仅当用户在设置里启用了悬浮球时才启动
        boolean floatingEnabled = getSharedPreferences("bratedex_settings", Context.MODE_PRIVATE)
                .getBoolean("floating_enabled", false);
        // Both the saved preference, which defaults to false, and the overlay permission are
        // required; either one missing skips the floating service.
        if (floatingEnabled && Settings.canDrawOverlays(this)) {
            ContextCompat.startForegroundService(this,
                    new Intent(this, FloatingControlService.class));
        }

        refreshTask = new androidx.activity.RepeatingTask(15, this);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 保存导出选择状态
        if (exportScripts != null) {
            ArrayList<String> ids = new ArrayList<>();
            for (ScriptInfo s : exportScripts) ids.add(s.id);
            outState.putStringArrayList("state_export_script_ids", ids);
            // The folder list is copied, and null is stored as an empty list, so a restore always
            // reads a list back for this key.
            ArrayList<String> paths = exportFolderPaths != null ? new ArrayList<>(exportFolderPaths) : new ArrayList<>();
            outState.putStringArrayList("state_export_folder_paths", paths);
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one that
        // created the activity.
        setIntent(intent);
        // 后续处理失败不 finish，避免误退应用
        finishOnError = false;
        handleIncomingIntent(intent);
    }

    /**
     * 处理外部 .rpkg 文件打开请求：解析包并弹出导入确认。
     */
    public final void handleIncomingIntent(Intent intent) {
        // Does nothing when the intent is null or carries neither the string extra nor data.
        if (intent == null) return;
        Uri pkgUri = null;

        // The "rpkg_uri" string extra takes precedence over the intent data.
        String savedUri = intent.getStringExtra("rpkg_uri");
        if (savedUri != null) {
            pkgUri = Uri.parse(savedUri);
            // The extra and the data are removed once read, so handling the same intent again, for
            // example after getIntent on recreation, finds no package.
            intent.removeExtra("rpkg_uri");
        } else if (intent.getData() != null) {
            pkgUri = intent.getData();
            intent.setData(null);
        }

        if (pkgUri == null) return;

        try {
            // readPackageSummary may throw; the catch shows the message and finishes the activity
            // only in the cold-start case.
            PackageSummary summary = RpkgArchive.readPackageSummary(this, pkgUri);
            showImportPreview(pkgUri, summary);
        } catch (Exception e) {
            Toast.makeText(this, "无法读取包: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            // 仅在冷启动（onCreate）时才退出
            if (finishOnError) finish();
        }
    }

    /** 显示导入确认对话框（导入到目标文件夹） */
    public final void showImportPreview(Uri pkgUri, PackageSummary summary) {
        // Density is truncated to an int, so on a 2.75 density screen dp is 2 and the 24-unit
        // padding becomes 48 px.
        int dp = (int) getResources().getDisplayMetrics().density;

        ScrollView scrollView = new ScrollView(this);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        TextView msg = new TextView(this);
        msg.setTextColor(0xFF424242);
        msg.setTextSize(14f);
        msg.setPadding(24 * dp, 16 * dp, 24 * dp, 16 * dp);
        msg.setHorizontallyScrolling(false);
        msg.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_SIMPLE);

        StringBuilder content = new StringBuilder();
        content.append("脚本 (").append(summary.scriptNames.size()).append("):\n");
        String lastFolder = null;
        // A folder header is written whenever a script's folder differs from the previous one.
        // Folders ["", "", "x"] with names [a, b, c] give "📂 根目录/", a, b, a blank line, "📂 x/", c;
        // a folder that reappears later gets a second header.
        for (int j = 0; j < summary.scriptNames.size(); j++) {
            // When scriptFolders is shorter than scriptNames, the remaining scripts are listed
            // under the root.
            String folder = j < summary.scriptFolders.size() ? summary.scriptFolders.get(j) : "";
            if (!folder.equals(lastFolder)) {
                // The blank line separates groups, and the check skips it before the first header.
                if (lastFolder != null) content.append("\n");
                content.append(folder.isEmpty() ? "📂 根目录" : "📂 " + folder).append("/\n");
                lastFolder = folder;
            }
            content.append("  · ").append(summary.scriptNames.get(j)).append("\n");
        }
        // The image line appears only when the package holds at least one image.
        if (summary.imageCount > 0)
            content.append("\n图片模板: ").append(summary.imageCount).append(" 个\n");

        msg.setText(content.toString());
        scrollView.addView(msg);

        // Both buttons import; the labels show the target, a chosen folder or the root, and the
        // ImportClickListener index tells the two apart.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle("导入脚本包")
                .setView(scrollView)
                .setPositiveButton("导入到文件夹",
                        new ImportClickListener(this, pkgUri, 0))
                .setNegativeButton("导入到根目录",
                        new ImportClickListener(this, pkgUri, 1));
        // 第三个按钮：取消
        dialog.setNeutralButton("取消", null);
        dialog.show();
        // 按屏幕高度的 45% 调整内容区高度
        int maxH = (int) (getResources().getDisplayMetrics().heightPixels * 0.45);
        scrollView.post(new HeightCapTask(scrollView, maxH, 3));
    }

    /** 创建对话框用的输入框。 */
    public final EditText createDialogInput(String hint) {
        // The layout is inflated with a null parent and only the EditText inside it is returned,
        // so the caller places that view itself.
        EditText input = getLayoutInflater().inflate(R.layout.dialog_input, null)
                .findViewById(R.id.et_dialog_input);
        // A null hint keeps whatever hint the layout defines.
        if (hint != null) input.setHint(hint);
        return input;
    }

    /** 打开脚本编辑器，可带上搜索词。 */
    public final void openEditor(String scriptId, String searchQuery) {
        Intent intent = new Intent(this, EditorActivity.class);
        intent.putExtra("script_id", scriptId);
        // A null or empty query adds no extra, so the editor opens without a search.
        if (searchQuery != null && !searchQuery.isEmpty()) {
            intent.putExtra("editor_search_query", searchQuery);
        }
        startActivity(intent);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The three items are kept in fields so that tinting, search-mode hiding and the stop-all
        // state can be updated later without the menu.
        stopAllItem = menu.findItem(R.id.action_stop_all);
        searchItem = menu.findItem(R.id.action_search);
        profileItem = menu.findItem(R.id.action_profile);
        tintMenuIcons();
        // Called after stopAllItem is assigned, because updateStopAllItem returns early while it
        // is null.
        updateStopAllItem();
        return true;
    }

    /** 给 Toolbar 上的搜索和个人中心图标着色。 */
    public final void tintMenuIcons() {
        // Opaque near-black; each item and its icon are null-checked, as this can run before the
        // menu exists or with an item that has no icon.
        int color = 0xFF09090B;
        if (searchItem != null && searchItem.getIcon() != null)
            searchItem.getIcon().setTint(color);
        if (profileItem != null && profileItem.getIcon() != null)
            profileItem.getIcon().setTint(color);
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        // 强制显示菜单项图标
        try {
            // getDeclaredMethod looks only at the menu's own class; when that class does not
            // declare the method the exception is swallowed and icon visibility stays as it was.
            Method setOptionalIconsVisible = menu.getClass()
                    .getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            setOptionalIconsVisible.setAccessible(true);
            setOptionalIconsVisible.invoke(menu, Boolean.TRUE);
        } catch (Exception ignored) {}
        // 搜索模式下隐藏 Toolbar 的「搜索」icon
        if (searchItem != null) {
            // invalidateOptionsMenu from entering or leaving search leads here, which hides or
            // shows the search icon to match searchMode.
            searchItem.setVisible(!searchMode);
            tintMenuIcons();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public final void updateStopAllItem() {
        if (stopAllItem == null) return;
        // The item stays visible and is only enabled while at least one script is running.
        boolean hasRunning = !ScriptEngine.getRunningScripts().isEmpty();
        stopAllItem.setVisible(true);
        stopAllItem.setEnabled(hasRunning);
        // 没有运行中的脚本时图标完全透明
        Drawable icon = stopAllItem.getIcon();
        if (icon != null) {
            // mutate gives this item its own drawable state, so setting the alpha does not change
            // other users of the same icon resource.
            Drawable tinted = icon.mutate();
            // Alpha 0 hides the icon while the item keeps its place in the toolbar, so the other
            // icons do not shift when scripts start or stop.
            tinted.setAlpha(hasRunning ? 255 : 0);
            stopAllItem.setIcon(tinted);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_profile) {
            startActivity(new Intent(this, ProfileActivity.class));
            return true;
        }
        if (id == R.id.action_search) {
            // 已在搜索中则忽略
            if (!searchMode) {
                // 先退出导出模式
                if (scriptAdapter.selectionMode) exitExportMode();
                searchMode = true;
                setTitle("搜索脚本");
                // 搜索模式下隐藏面包屑
                findViewById(R.id.breadcrumb_scroll).setVisibility(View.GONE);
                searchBar.setVisibility(View.VISIBLE);
                addFab.setVisibility(View.GONE);
                // 8 dp is enough here because the FAB is hidden during search.
                setListBottomPadding(8);
                searchInput.setText("");  // 清空旧文字
                searchInput.requestFocus();
                invalidateOptionsMenu();  // 触发 onPrepareOptionsMenu，隐藏「搜索」icon
                // post 之后再弹出输入法
                final InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    searchInput.post(new UiTaskRunnable(this, 10, imm));
                }
                // 清空列表，等待首次搜索结果
                scriptAdapter.updateItems(new ArrayList<>());
                // 首次全量加载
                runSearch();
            }
            // Returns true even when already searching, so the tap is consumed either way.
            return true;
        }
        if (id == R.id.action_schedule) {
            startActivity(new Intent(this, ScheduleActivity.class));
            return true;
        }
        if (id == R.id.action_api_manual) {
            ApiCatalog.showApiHelpDialog(this, null);
            return true;
        }
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (id == R.id.action_file_manager) {
            startActivity(new Intent(this, FileManagerActivity.class));
            return true;
        }
        if (id == R.id.action_export) {
            // 脚本打包导出为会员功能
            if (!MembershipManager.getInstance(this).isMember()) {
                PaywallDialog.showFeatureGate(this, "脚本打包导出");
                return true;
            }
            // 搜索模式下列表显示的是搜索结果，不允许导出
            if (searchMode) {
                Toast.makeText(this, "请先退出搜索再导出", Toast.LENGTH_SHORT).show();
                return true;
            }
            // items includes folders, so a folder that holds only subfolders still passes this
            // check.
            if (scriptAdapter.items.size() == 0) {
                Toast.makeText(this, "没有可导出的脚本", Toast.LENGTH_SHORT).show();
                return true;
            }
            scriptAdapter.selectionMode = true;
            // Rebinds every row so each one reflects the new selection mode.
            scriptAdapter.notifyDataSetChanged();
            exportBottomBar.setVisibility(View.VISIBLE);
            addFab.setVisibility(View.GONE);
            setListBottomPadding(56);
            // Sets the bar text for the empty selection, "导出 (0)" with the grey colour.
            updateExportBar();
            return true;
        }
        if (id == R.id.action_import) {
            importLauncher.launch(new String[]{"*/*"});
            return true;
        }
        if (id == R.id.action_stop_all) {
            ScriptEngine.stopAll();
            // The list is refreshed and the stop-all icon updated after stopping, so running
            // indicators and the icon clear together.
            refreshList();
            updateStopAllItem();
            Toast.makeText(this, "已停止全部脚本", Toast.LENGTH_SHORT).show();
            return true;
        }
        if (id == R.id.action_exit) {
            ScriptEngine.stopAll();
            stopService(new Intent(this, DeviceService.class));
            stopService(new Intent(this, FloatingControlService.class));
            // Runs after every script is stopped and both services are stopped, and finishAffinity
            // then closes this activity and the ones below it in the task.
            finishAffinity();
            return true;
        }
        if (id == R.id.action_crash_logs) {
            startActivity(new Intent(this, CrashLogActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {
        super.onPause();
        uiHandler.removeCallbacks(refreshTask);
        // Clears the global only if it still points here, so an activity that has already
        // registered itself is not cleared.
        if (BrateDexApp.currentActivity == this) {
            BrateDexApp.currentActivity = null;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        BrateDexApp.currentActivity = this;
        synchronized (contentLock) {
            // Clearing the cache on each resume makes the next code search re-read sources that
            // may have been edited in the editor.
            contentCache.clear();
        }
        if (searchMode) {
            runSearch();
        } else {
            scriptAdapter.updateItems(collectScripts());
            rebuildBreadcrumb();
        }
        uiHandler.post(refreshTask);
        UpdateHelper.checkForUpdate(this);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // shutdown lets queued tasks finish but rejects new ones; runSearch also returns early
        // once the activity is finishing or destroyed.
        ioExecutor.shutdown();
        searchExecutor.shutdown();
    }

    @Override
    public final void onBackPressed() {
        // Back is handled in priority order: leave search, then leave export mode, then go up one
        // folder, then the default behaviour.
        if (searchMode) {
            exitSearch();
        } else if (scriptAdapter.selectionMode) {
            exitExportMode();
        } else if (!folderHistory.isEmpty()) {
            currentPath = folderHistory.pop();
            refreshView();
        } else {
            super.onBackPressed();
        }
    }

    // ── 面包屑导航 ──────────────────────────────────────────────────
    public final void navigateTo(String path) {
        // History is rebuilt from scratch. For "a/b/c" the loop pushes "", "a" and "a/b" and
        // leaves currentPath at "a/b/c"; a null or empty path gives the root with an empty
        // history.
        folderHistory.clear();
        currentPath = "";
        if (path != null && !path.isEmpty()) {
            String[] segments = path.split("/");
            StringBuilder accumulated = new StringBuilder();
            for (String segment : segments) {
                folderHistory.push(currentPath);
                if (accumulated.length() > 0) accumulated.append('/');
                accumulated.append(segment);
                currentPath = accumulated.toString();
            }
        }
        refreshView();
    }

    public final void refreshView() {
        scriptAdapter.updateItems(collectScripts());
        // Jumps back to the top because the new folder's list has no relation to the old scroll
        // position.
        scriptList.scrollToPosition(0);
        rebuildBreadcrumb();
        // Toolbar 标题跟随当前路径
        String title = "BrateDex";
        if (!currentPath.isEmpty()) {
            // Only the last segment is shown: "a/b/c" gives the title "c", and the root keeps the
            // default title.
            title = currentPath;
            int lastSlash = title.lastIndexOf('/');
            if (lastSlash >= 0) title = title.substring(lastSlash + 1);
        }
        setTitle(title);
    }

    /** 根据 currentPath 重建可点击面包屑：当前层不可点，其余各层点击后跳回该层。 */
    public final void rebuildBreadcrumb() {
        // Old crumbs are removed first, because every call adds a full new set.
        breadcrumbContainer.removeAllViews();

        // 根目录 item
        addBreadcrumbItem("根目录", "", currentPath.isEmpty());

        if (!currentPath.isEmpty()) {
            String[] parts = currentPath.split("/");
            StringBuilder pathBuilder = new StringBuilder();
            // Crumbs are built from cumulative paths. For "a/b" the row is root (opens ""), "›",
            // "a" (opens "a"), "›", "b" (current, not clickable).
            for (int i = 0; i < parts.length; i++) {
                pathBuilder.append(parts[i]);
                final String fullPath = pathBuilder.toString();
                boolean isLast = (i == parts.length - 1);

                // 分隔符 ›
                TextView sep = new TextView(this);
                sep.setText("›");
                sep.setTextSize(13);
                sep.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.breadcrumb_inactive));
                // Separator and crumb paddings are raw pixels, not dp.
                sep.setPadding(4, 0, 4, 0);
                breadcrumbContainer.addView(sep);

                addBreadcrumbItem(parts[i], fullPath, isLast);

                // The slash is appended after each part except the last, so fullPath never ends
                // with "/".
                if (i < parts.length - 1) pathBuilder.append("/");
            }
        }

        // 自动滚动到末尾（当前层）
        HorizontalScrollView scrollView = findViewById(R.id.breadcrumb_scroll);
        // Posting the scroll lets the new crumbs be measured first, so scrolling to the end
        // reaches the current level.
        scrollView.post(new ScrollToEndRunnable(scrollView, 1));
    }

    public final void addBreadcrumbItem(String text, final String fullPath, boolean isLast) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(13);
        tv.setTextColor(ContextCompat.getColor(MainActivity.this,
                isLast ? R.color.breadcrumb_active : R.color.breadcrumb_inactive));
        tv.setPadding(8, 0, 8, 0);
        // Only non-current crumbs get a click listener, which carries that crumb's full path.
        if (!isLast) {
            tv.setOnClickListener(new ClickListener(this, 10, fullPath));
        }
        breadcrumbContainer.addView(tv);
    }

    /** 设置列表底部留白（给 FAB/导出栏留出空间，避免末项被遮挡）。 */
    public final void setListBottomPadding(int dp) {
        // All values are truncated to pixels; with density 3 and 88 dp the bottom padding is 264
        // px and the other three sides are 24 px.
        float d = getResources().getDisplayMetrics().density;
        int p = (int) (8 * d);
        scriptList.setPadding(p, p, p, (int) (dp * d));
    }

    /**
     * 合并当前文件夹的子目录和脚本列表。
     */
    public final ArrayList<Object> collectScripts() {
        // Subfolders come first, then the scripts of the same folder, so callers must check with
        // instanceof to tell the two apart.
        ArrayList<Object> items = new ArrayList<>();
        List<ScriptManager.FolderInfo> subfolders = scriptManager.listSubfolders(currentPath);
        items.addAll(subfolders);
        items.addAll(scriptManager.listScriptsInFolder(currentPath));
        return items;
    }

    // ── 搜索 ─────────────────────────────────────────────────────────

    /**
     * 在后台线程执行搜索；每次请求递增 requestId，用于丢弃过期结果。
     */
    public final void runSearch() {
        // Returns without searching when search mode is off or the activity is finishing or
        // destroyed, so a late debounce or resume cannot start one.
        if (!searchMode || isFinishing() || isDestroyed()) return;
        // The query is trimmed, so an input of only spaces behaves like an empty query and lists
        // every script.
        String query = searchInput.getText().toString().trim();
        boolean inCode = searchInCode;
        // The pre-increment gives the first search id 1. Each task carries its id, and a result
        // whose id no longer equals searchRequestId belongs to an older query.
        int reqId = ++searchRequestId;
        ScriptSearchTask task = new ScriptSearchTask(this, query, inCode, reqId);
        // The single-thread executor runs searches one after another in submission order.
        searchExecutor.execute(task);
    }

    /** 退出搜索。 */
    public final void exitSearch() {
        if (!searchMode) return;
        searchMode = false;
        searchResults = new ArrayList<>();
        // Removing the pending debounce stops a queued search from firing after search mode is
        // turned off.
        uiHandler.removeCallbacks(searchDebounceTask);
        searchInput.setText("");
        searchInput.clearFocus();
        hideKeyboard();
        searchBar.setVisibility(View.GONE);
        // 恢复面包屑（搜索模式下隐藏）
        findViewById(R.id.breadcrumb_scroll).setVisibility(View.VISIBLE);
        addFab.setVisibility(View.VISIBLE);
        setListBottomPadding(88);
        emptyStateView.setVisibility(View.GONE);
        // The adapter's own search state is reset so rows stop showing match context before the
        // folder list returns.
        scriptAdapter.searchMode = false;
        scriptAdapter.searchQuery = "";
        scriptAdapter.snippetMatches.clear();
        invalidateOptionsMenu();  // 触发 onPrepareOptionsMenu，恢复「搜索」icon 显示
        // Reloads the current folder and resets the title, which was "搜索脚本" during search, and the
        // breadcrumb.
        refreshView();
    }

    public final void hideKeyboard() {
        if (searchInput == null) return;
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Without a window token the view is not attached, so there is no keyboard to hide.
        if (imm != null && searchInput.getWindowToken() != null) {
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
    }

    // ── 执行 ─────────────────────────────────────────────────────────

    /**
     * 启动某个脚本。
     * 步骤：检查额度与并发 → 读取脚本内容 → 交给服务执行 → 刷新列表。
     */
    public final void runScript(ScriptInfo script) {
        // 非会员：每日运行次数限制
        if (!MembershipManager.getInstance(this).isMember()) {
            SharedPreferences p = getSharedPreferences("bratedex_settings", Context.MODE_PRIVATE);
            // Locale.US keeps the yyyyMMdd key in ASCII digits whatever the device language is;
            // the day boundary follows the device time zone.
            String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            String usedDay = p.getString("run_quota_day", "");
            // A stored day that differs from today counts as zero runs, whatever run_quota_used
            // still holds.
            int usedNow = today.equals(usedDay) ? p.getInt("run_quota_used", 0) : 0;
            // With a limit of 5, a count of 5 already shows the paywall, because the comparison is
            // >=.
            if (usedNow >= UpdateHelper.getFreeDailyRuns(this)) {
                PaywallDialog.showPaywall(this, "今日免费运行次数已用完",
                        "免费版每天 " + UpdateHelper.getFreeDailyRuns(this) + " 次运行，开通后不限次数：");
                return;
            }
        }
        // 并发运行限制
        if (!RunningScriptChecker.hasNoRunningScripts(this)) {
            PaywallDialog.showPaywall(this, "「并发运行」是会员功能",
                    "免费版同一时间只能运行 1 个脚本，开通会员可同时运行多个：");
            return;
        }
        // The source is read on the main thread before the service is involved.
        String scriptJs = scriptManager.readScriptSource(script.id);
        ScriptRefreshRunnable runCb = new ScriptRefreshRunnable(this, script, 0);

        DeviceService svc = DeviceService.instance;
        // If the service instance already exists the script starts at once; otherwise the service
        // is started and the same script, source and callback are handed to a task posted 500 ms
        // later, giving the service time to come up.
        if (svc != null) {
            svc.runScript(script.id, script.name, scriptJs, runCb);
        } else {
            Intent intent = new Intent(this, DeviceService.class);
            ContextCompat.startForegroundService(this, intent);
            new Handler(Looper.getMainLooper()).postDelayed(new BackgroundTask(script, scriptJs, runCb, 6), 500);
        }
        // Refreshed right away, whether the start was immediate or delayed.
        refreshList();
    }

    /** 列表变更后刷新：如处于搜索模式则重新搜索，否则刷新普通列表。 */
    public final void refreshList() {
        if (searchMode) {
            runSearch();
        } else {
            scriptAdapter.updateItems(collectScripts());
        }
    }

    public final void highlightScript(String scriptId) {
        // Looks only in the current folder's list; a script in another folder, or a missing id,
        // returns without any change.
        ArrayList<Object> items = collectScripts();
        int foundPos = -1;
        // The position follows collectScripts order, so with 2 subfolders the third script is at
        // position 4.
        for (int j = 0; j < items.size(); j++) {
            if (items.get(j) instanceof ScriptInfo && scriptId.equals(((ScriptInfo) items.get(j)).id)) {
                foundPos = j;
                break;
            }
        }
        if (foundPos < 0) return;

        // A 56 dp offset; with density 2 this passes 112 px along with the position.
        int toolbarHeight = (int) (56 * getResources().getDisplayMetrics().density);
        int pos = foundPos;
        scriptList.post(new PositionRunnable(this, pos, toolbarHeight, 1));

        // The adapter is rebound only when the highlighted id actually changes.
        if (!scriptId.equals(scriptAdapter.selectedId)) {
            scriptAdapter.selectedId = scriptId;
            scriptAdapter.notifyDataSetChanged();
        }
        highlightedId = scriptId;
        // 1600 ms later a follow-up task receives the same id.
        uiHandler.postDelayed(new UiTaskRunnable(this, 11, scriptId), 1600);
    }

    // ── 文件夹选择对话框 ──────────────────────────────────────────────

    /**
     * 选择文件夹对话框。
     *
     * @param exclude 原所在文件夹，在列表中标注「原目录」
     */
    public final void showFolderPicker(String dialogTitle,
                                       ArrayList<String> folders,
                                       String exclude,
                                       Consumer<String> callback) {
        ArrayList<String> displayNames = new ArrayList<>();
        for (String f : folders) {
            // The empty path is shown as the root. The excluded folder is only labelled and stays
            // selectable.
            String label = f.isEmpty() ? "根目录" : f;
            if (exclude != null && f.equals(exclude)) label += "（原目录）";
            displayNames.add(label);
        }
        // 给每一项设置文件夹小图标（橙色）
        Drawable folderIcon = ContextCompat.getDrawable(this, R.drawable.ic_folder);
        if (folderIcon != null) {
            // mutate before tinting so the orange tint does not spread to other uses of the folder
            // icon.
            folderIcon = folderIcon.mutate();
            folderIcon.setTint(0xFFFFA000);
        }
        FolderPickerAdapter adapter = new FolderPickerAdapter(this, this, displayNames, folderIcon);
        AlertDialog.Builder dialogPick = new AlertDialog.Builder(this)
                .setTitle(dialogTitle)
                .setAdapter(adapter, new DialogClickListener(callback, 5, folders))
                .setNegativeButton("取消", null);
        dialogPick.show();
    }

    // ── 导出模式 ──────────────────────────────────────────────────────

    /** 更新底部栏文字（选中数量 + 全选按钮状态）。 */
    public final void updateExportBar() {
        // With 3 of 5 checked the button reads "导出 (3)" in the dark colour and the other reads
        // "全选"; with 5 of 5 it reads "取消全选". 0 of 0 never counts as all selected.
        int checked = scriptAdapter.checkedKeys.size();
        int total = scriptAdapter.items.size();
        exportConfirmButton.setText("导出 (" + checked + ")");
        exportConfirmButton.setTextColor(checked > 0 ? 0xFF09090B : 0xFFA1A1AA);
        boolean allSelected = (checked > 0 && checked == total);
        selectAllButton.setText(allSelected ? "取消全选" : "全选");
    }

    /** 退出导出模式，恢复正常列表。 */
    public final void exitExportMode() {
        scriptAdapter.selectionMode = false;
        // Checked keys are cleared so that entering export mode again starts with nothing
        // selected.
        scriptAdapter.checkedKeys.clear();
        scriptAdapter.notifyDataSetChanged();
        exportBottomBar.setVisibility(View.GONE);
        addFab.setVisibility(View.VISIBLE);
        setListBottomPadding(88);
    }

    /** 按名称（可选：代码内容）筛选全部脚本。 */
    public final void filterScripts(String q, boolean searchInCode, ArrayList nameMatches, ArrayList codeMatches, HashMap<String, StringPair> snippetExtras) {
        // Lower-casing with Locale.ROOT makes matching independent of the device language; name,
        // query and source are all compared in lower case.
        String query = q.toLowerCase(Locale.ROOT);
        // Scans every script in the repository, not only those in the current folder.
        for (ScriptInfo s : scriptManager.getScripts()) {
            String folderLabel = s.folder == null || s.folder.isEmpty()
                    ? "根目录" : s.folder;
            // An empty query lists every script by name, and the null second value means there is
            // no code context line.
            if (query.isEmpty()) {
                // 空查询：显示全部脚本，无上下文行
                nameMatches.add(s);
                snippetExtras.put(s.id, new StringPair(folderLabel, null));
                continue;
            }
            String name = s.name != null ? s.name : "";
            // A name match wins, so a script is never placed in both lists.
            if (name.toLowerCase(Locale.ROOT).contains(query)) {
                nameMatches.add(s);
                snippetExtras.put(s.id, new StringPair(folderLabel, null));
                continue;
            }
            if (!searchInCode) continue;
            // 按脚本 id 缓存原文和小写内容
            String id = s.id;
            LowerCaseHolder holder;
            // The read and insert happen under the lock, so concurrent callers never read and
            // store the same id twice.
            synchronized (contentLock) {
                holder = contentCache.get(id);
                if (holder == null) {
                    String content = scriptManager.readScriptSource(id);
                    holder = new LowerCaseHolder(content);
                    contentCache.put(id, holder);
                }
            }
            // 小写后长度与原文不同时索引会错位，跳过该脚本
            if (holder.lowerText.length() != holder.text.length()) continue;
            int idx = holder.lowerText.indexOf(query);
            if (idx >= 0) {
                codeMatches.add(s);
                String text = holder.text;
                int qLen = query.length();
                // The snippet spans 16 characters before the match and 36 after it. A match at 100
                // with a 4-character query takes characters 84 to 140, clamped to the text bounds.
                int start = Math.max(0, idx - 16);
                int end = Math.min(text.length(), idx + qLen + 36);
                // Runs of whitespace, including line breaks, collapse to single spaces so the
                // snippet fits on one row.
                String snippet = text.substring(start, end).replaceAll("\\s+", " ").trim();
                StringBuilder sb = new StringBuilder();
                // The ellipses mark text cut off before the start or after the end of the snippet.
                if (start > 0) sb.append("… ");
                sb.append(snippet);
                if (end < text.length()) sb.append(" …");
                snippetExtras.put(s.id,
                        new StringPair(folderLabel, sb.toString()));
            }
        }
        // Each list is sorted after the scan with its own comparator.
        nameMatches.sort(new SharedComparator(8));
        codeMatches.sort(new SharedComparator(9));
    }
}
