/*
 * Loads a screenshot, lets the user mark one action on it through a canvas view (tap point, swipe
 * path, image region, single color or multi-point colors), lists that action in a collapsible
 * bottom panel and opens a dialog that turns it into script code. The canvas reports each finished
 * mark through onActionCompleted, which replaces the single entry in actions and rebuilds the
 * panel rows, while selectMode and loadImageFile wipe marks and actions first. State lives in the
 * "screenshot_analyzer_state" preferences: onPause writes the image path, mode, panel state,
 * serialized actions, overlay texts and generate-dialog options, and onCreate reads them back when
 * the Intent brings no usable image path. The image picker and generate dialogs are wired from
 * small listener objects that share the arrays, sets and updaters created inside each dialog
 * method.
 */
package com.bratedex.app;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.core.PaywallDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 脚本生成器 Activity — 底部抽屉面板 + 操作联动
 */
public class ScreenshotAnalyzerActivity extends AppCompatActivity implements OnActionCompletedListener {

    // ===== 控件 =====
    public ScreenshotCanvasView canvasView;
    /**
     * Placeholder shown while no screenshot is loaded; showImage hides it and clearImage shows it
     * again, always opposite the canvas.
     */
    public View emptyState;
    /**
     * Coordinate overlay, hidden in onCreate and brought back by restoreOverlays from saved text;
     * a long press copies its text.
     */
    public TextView coordText;
    public TextView hexText;
    public TextView modeHint;
    /**
     * Resolution warning line filled by setSizeWarning, which tolerates this being null when the
     * layout lacks the view.
     */
    public TextView sizeWarning;

    // 底部面板
    public View actionsPanel;
    /**
     * Visible only while the panel is expanded and actions is non-empty, as decided in
     * updateActionsPanel.
     */
    public View actionsScroll;
    public LinearLayout actionsContainer;
    public TextView expandArrow;
    public TextView actionsTitle;
    public View noActionsView;

    /**
     * Flipped by a header tap, forced false by showImage, forced true by rebuildActionList
     * whenever rows exist, and saved as "panel_expanded" in onPause.
     */
    public boolean panelExpanded = false;

    // 模式按钮
    public TextView modeClick, modeSwipe, modeRegion, modeColor, modeMultiColor;
    /**
     * Indexed by mode number: the order here must match the numbers passed to selectMode in
     * onCreate and the names array in selectMode.
     */
    public TextView[] modeViews;

    // ===== 高级选项（声明在 gen_code 弹窗内）=====
    public boolean limitRegion = true;
    /**
     * Default 20, edited through the generate dialog and persisted as "opt_margin"; onCreate reads
     * it back even when an Intent image is loaded.
     */
    public int margin = 20;
    public boolean findAll = false;
    /**
     * showGenerateDialog maps 1 and 2 to their radio buttons; every other value, including a stale
     * saved one, checks rb_color_find.
     */
    public int colorMode = 0; // 0=rb_color_find, 1=rb_color_point, 2=rb_color_all

    // ===== 状态 =====
    public static final int DEFAULT_MODE = 0;
    /**
     * Current bitmap, or null when none is loaded; loadImageFile recycles the previous one only
     * after the canvas has switched to the new one.
     */
    public Bitmap screenshot;
    /** 当前加载的截图文件名，供裁剪文件命名使用 */
    public String imageName = "";
    /**
     * The shown flows keep at most one step here: onActionCompleted clears before adding, and the
     * restore in onCreate adds only the first saved step after selectMode cleared the list.
     */
    public final ArrayList<ActionStep> actions = new ArrayList<>();

    /** 以 (x, y) 为中心、半径 radius（限制在 0..500）生成区域字面量 */
    public static String buildRegionRect(int x, int y, int radius) {
        // Example: x=30, y=700, radius=50 gives r=50, left=max(0,-20)=0, top=650, size=100, so
        // "{x: 0, y: 650, width: 100, height: 100}"; the width stays 2r even when left is clamped
        // to 0.
        int r = Math.max(0, Math.min(radius, 500));
        int left = Math.max(0, x - r);
        int top = Math.max(0, y - r);
        // With radius 0 or less, size is 0 and the literal still reports width and height 1
        // through Math.max(1, size).
        int size = r * 2;
        return "{x: " + left + ", y: " + top + ", width: " + Math.max(1, size) + ", height: " + Math.max(1, size) + "}";
    }

    /**
     * Sets up the toolbar and edge-to-edge window, binds views and listeners, reloads the saved
     * generate options, then loads an image: the Intent's "image_path" wins when that file exists,
     * otherwise the last saved session is rebuilt.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screenshot_analyzer);

        Toolbar toolbar = findViewById(R.id.toolbar_analyzer);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("脚本生成器");
        }
        // 沉浸式全屏
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The window is laid out behind the status and navigation bars, and the transparent
            // bar colors below let the content show through them.
            WindowCompat.setDecorFitsSystemWindows(window, false);
        } else {
            WindowCompat.setDecorFitsSystemWindows(window, false);
        }
        this.getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        this.getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);

        // With the decor no longer fitting system windows, the toolbar gets its insets through
        // WindowInsetsHandler.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, new WindowInsetsHandler(6, this));

        Drawable backIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
        if (backIcon != null) {
            // mutate() gives this icon its own drawable state, so tinting it white does not change
            // other users of the same resource.
            Drawable tinted = backIcon.mutate();
            tinted.setTint(Color.WHITE);
            toolbar.setNavigationIcon(tinted);
        }

        // 绑定控件
        canvasView = findViewById(R.id.canvas_view);
        emptyState = findViewById(R.id.empty_state);
        coordText = findViewById(R.id.tv_coord);
        hexText = findViewById(R.id.tv_hex);
        modeHint = findViewById(R.id.tv_mode_hint);
        sizeWarning = findViewById(R.id.tv_size_warn);
        // Both overlays start hidden and are shown again only from saved state in restoreOverlays.
        coordText.setVisibility(View.GONE);
        hexText.setVisibility(View.GONE);

        // 底部操作面板
        actionsPanel = findViewById(R.id.actions_panel);
        actionsScroll = findViewById(R.id.actions_scroll);
        actionsContainer = findViewById(R.id.actions_container);
        noActionsView = findViewById(R.id.tv_no_actions);
        expandArrow = findViewById(R.id.tv_expand_arrow);
        actionsTitle = findViewById(R.id.tv_actions_title);
        View actionsHeader = findViewById(R.id.actions_header);

        // A header tap toggles the panel and reapplies the arrow and list visibility from the new
        // flag.
        actionsHeader.setOnClickListener(v -> {
            panelExpanded = !panelExpanded;
            updateActionsPanel();
        });

        // 模式按钮
        modeClick = findViewById(R.id.mode_click);
        modeSwipe = findViewById(R.id.mode_swipe);
        modeRegion = findViewById(R.id.mode_region);
        modeColor = findViewById(R.id.mode_color);
        modeMultiColor = findViewById(R.id.mode_multi_color);
        modeViews = new TextView[]{modeClick, modeSwipe, modeRegion, modeColor, modeMultiColor};

        // Each button passes its own index, which selectMode uses both for the canvas mode and for
        // picking which button to highlight.
        modeClick.setOnClickListener(v -> selectMode(0));
        modeSwipe.setOnClickListener(v -> selectMode(1));
        modeRegion.setOnClickListener(v -> selectMode(2));
        modeColor.setOnClickListener(v -> selectMode(3));
        modeMultiColor.setOnClickListener(v -> selectMode(4));

        // 画布回调
        canvasView.setOnActionCompletedListener(this);

        // 坐标/色值长按复制
        coordText.setOnLongClickListener(v -> {
            android.content.ClipboardManager cm =
                    (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(android.content.ClipData.newPlainText("coord", coordText.getText()));
            Toast.makeText(this, "已复制坐标", Toast.LENGTH_SHORT).show();
            return true;
        });
        hexText.setOnLongClickListener(v -> {
            android.content.ClipboardManager cm =
                    (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(android.content.ClipData.newPlainText("hex", hexText.getText()));
            Toast.makeText(this, "已复制色值", Toast.LENGTH_SHORT).show();
            return true;
        });

        // 底部按钮
        findViewById(R.id.btn_import).setOnClickListener(v -> showImagePicker());
        findViewById(R.id.btn_clear_actions).setOnClickListener(v -> {
            // Clears canvas marks and the action list together; rebuildActionList with no entries
            // sets the empty title and hides the list rows.
            canvasView.clearMarks();
            actions.clear();
            rebuildActionList();
            Toast.makeText(this, "已清空所有操作", Toast.LENGTH_SHORT).show();
        });
        // Tapping generate is handled by ScreenshotClickListener, which receives this activity.
        findViewById(R.id.btn_generate).setOnClickListener(new ScreenshotClickListener(this, 1));

        // 恢复选项
        android.content.SharedPreferences options = getSharedPreferences("screenshot_analyzer_state", MODE_PRIVATE);
        limitRegion = options.getBoolean("opt_limit_region", true);
        margin = options.getInt("opt_margin", 20);
        findAll = options.getBoolean("opt_find_all", false);
        colorMode = options.getInt("opt_color_mode", 0);

        // ── 加载图片：Intent 优先 → 否则尝试恢复上次 state ──
        String imagePath = getIntent().getStringExtra("image_path");
        // Loading from the Intent goes through showImage, which resets mode and actions, so the
        // saved mode, actions and overlays are not restored in that case.
        if (imagePath != null && new File(imagePath).exists()) {
            loadImageFile(new File(imagePath));
        } else {
            // 尝试从上次保存的 state 恢复
            android.content.SharedPreferences prefs = getSharedPreferences("screenshot_analyzer_state", MODE_PRIVATE);
            String savedImagePath = prefs.getString("image_path", null);
            int savedMode = prefs.getInt("mode", 0);
            boolean savedExpanded = prefs.getBoolean("panel_expanded", false);
            String savedActions = prefs.getString("actions", "[]");
            if (savedImagePath != null && new File(savedImagePath).exists()) {
                // If the saved file no longer decodes, screenshot stays null and the whole restore
                // is skipped, leaving the empty state.
                screenshot = android.graphics.BitmapFactory.decodeFile(savedImagePath);
                imageName = new File(savedImagePath).getName();
                if (screenshot != null) {
                    checkScreenSize(screenshot);
                    showImage();
                    // selectMode clears actions and canvas marks, so it must run before the saved
                    // step is added back.
                    selectMode(savedMode);
                    // 恢复操作（单动作工作流，只恢复第一条）
                    try {
                        // Reads the JSON that onPause wrote; only element 0 is used because the
                        // workflow holds a single action.
                        JSONArray savedArr = new JSONArray(savedActions);
                        if (savedArr.length() > 0) {
                            JSONObject obj = savedArr.getJSONObject(0);
                            // A missing "type" throws and is caught below, skipping the step while
                            // still applying the saved panel state; missing coordinates fall back
                            // to 0.
                            ActionStep step = new ActionStep(obj.getInt("type"));
                            step.x1 = obj.optInt("x1", 0);
                            step.y1 = obj.optInt("y1", 0);
                            step.x2 = obj.optInt("x2", 0);
                            step.y2 = obj.optInt("y2", 0);
                            // A step saved without "colorHex" comes back with a null colorCode,
                            // since onPause omits the key when the code is null.
                            step.colorCode = obj.optString("colorHex", null);
                            step.label = obj.optString("label", "");
                            // Multi-color steps store points as [x, y] pairs and their colors as
                            // strings in two parallel arrays, read back in saved order.
                            if (step.type == 4) {
                                org.json.JSONArray pts = obj.optJSONArray("multiPoints");
                                if (pts != null) {
                                    for (int j = 0; j < pts.length(); j++) {
                                        org.json.JSONArray pp = pts.getJSONArray(j);
                                        step.colorPoints.add(new int[]{pp.getInt(0), pp.getInt(1)});
                                    }
                                }
                                org.json.JSONArray cls = obj.optJSONArray("multiPointColors");
                                if (cls != null) {
                                    for (int j = 0; j < cls.length(); j++) {
                                        step.pointColors.add(cls.getString(j));
                                    }
                                }
                            }
                            actions.add(step);
                            // The canvas keeps its own list, so the step is added there too and
                            // invalidate() redraws the mark.
                            canvasView.getActions().add(step);
                            canvasView.invalidate();
                            rebuildActionList();
                            // 恢复坐标/色值浮层
                            restoreOverlays();
                        }
                    } catch (Exception ignored) {}
                    // Overrides both the collapse done by showImage and the auto-expand done by
                    // rebuildActionList with the state the user left.
                    panelExpanded = savedExpanded;
                    updateActionsPanel();
                }
            }
        }
    }

    // ===== 工具栏菜单（仅：切换目标图片）=====

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu adds the switch-image item handled below.
        getMenuInflater().inflate(R.menu.menu_analyzer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes this screen; the state is still written by onPause.
        if (id == android.R.id.home) { finish(); return true; }
        if (id == R.id.action_switch_image) { showImagePicker(); return true; }
        return super.onOptionsItemSelected(item);
    }

    // ===== 状态保存/恢复 =====

    @Override
    public void onPause() {
        // Writes the whole session on every pause so onCreate can rebuild it; apply() commits
        // asynchronously.
        super.onPause();
        android.content.SharedPreferences prefs = getSharedPreferences("screenshot_analyzer_state", MODE_PRIVATE);
        android.content.SharedPreferences.Editor ed = prefs.edit();
        // 记住当前图片路径
        if (screenshot != null && imageName != null && !imageName.isEmpty()) {
            // The stored path is rebuilt from the app's external "images" folder and imageName, so
            // a later restore finds the image only when a file of that name exists there.
            File dir = new File(getExternalFilesDir(null), "images");
            File imgFile = new File(dir, imageName);
            ed.putString("image_path", imgFile.getAbsolutePath());
        } else {
            // Without an image the key is removed, so the next start shows the empty state instead
            // of reloading an old file.
            ed.remove("image_path");
        }
        // The mode comes from the canvas, which selectMode keeps in step with the highlighted
        // button.
        ed.putInt("mode", canvasView.getMode());
        ed.putBoolean("panel_expanded", panelExpanded);
        // 序列化操作列表
        try {
            // Produces the array that onCreate parses back, with keys type, x1, y1, x2, y2,
            // colorHex, label, multiPoints and multiPointColors.
            org.json.JSONArray arr = new org.json.JSONArray();
            for (ActionStep step : actions) {
                JSONObject obj = new JSONObject();
                obj.put("type", step.type);
                obj.put("x1", step.x1);
                obj.put("y1", step.y1);
                obj.put("x2", step.x2);
                obj.put("y2", step.y2);
                // Null color codes and labels are left out; on restore they come back as null and
                // "" through the opt defaults.
                if (step.colorCode != null) obj.put("colorHex", step.colorCode);
                if (step.label != null) obj.put("label", step.label);
                if (step.type == 4) {
                    org.json.JSONArray pts = new org.json.JSONArray();
                    for (int[] cp : step.colorPoints) {
                        org.json.JSONArray pp = new org.json.JSONArray();
                        // Each point becomes a two-element [x, y] array, the shape onCreate reads
                        // back with getInt(0) and getInt(1).
                        pp.put(cp[0]).put(cp[1]); pts.put(pp);
                    }
                    obj.put("multiPoints", pts);
                    org.json.JSONArray cls = new org.json.JSONArray();
                    for (String c : step.pointColors) cls.put(c);
                    obj.put("multiPointColors", cls);
                }
                arr.put(obj);
            }
            ed.putString("actions", arr.toString());
        } catch (Exception ignored) {}
        // 保存坐标/色值浮层状态
        ed.putString("coord_text", coordText.getText().toString());
        ed.putString("hex_text", hexText.getText().toString());
        ed.putBoolean("coord_visible", coordText.getVisibility() == View.VISIBLE);
        ed.putBoolean("hex_visible", hexText.getVisibility() == View.VISIBLE);
        // 保存高级选项
        ed.putBoolean("opt_limit_region", limitRegion);
        ed.putInt("opt_margin", margin);
        ed.putBoolean("opt_find_all", findAll);
        ed.putInt("opt_color_mode", colorMode);
        ed.apply();
    }

    // ===== 画面 =====

    /** 恢复坐标/色值浮层 */
    public void restoreOverlays() {
        android.content.SharedPreferences prefs = getSharedPreferences("screenshot_analyzer_state", MODE_PRIVATE);
        if (prefs.getBoolean("coord_visible", false)) {
            coordText.setText(prefs.getString("coord_text", ""));
            coordText.setVisibility(View.VISIBLE);
        }
        if (prefs.getBoolean("hex_visible", false)) {
            String txt = prefs.getString("hex_text", "");
            hexText.setText(txt);
            hexText.setVisibility(View.VISIBLE);
            try { hexText.setTextColor(android.graphics.Color.parseColor(txt)); } catch (Exception ignored) {}
        }
    }

    public void selectMode(int mode) {
        // Switching modes always discards the current marks and action, so no step made in another
        // mode survives a switch.
        canvasView.clearMarks();
        actions.clear();
        rebuildActionList();
        canvasView.setMode(mode);

        for (int i = 0; i < modeViews.length; i++) {
            boolean active = i == mode;
            GradientDrawable bg = new GradientDrawable();
            // 6dp corner radius converted to pixels, for example 18px at density 3.
            float r = getResources().getDisplayMetrics().density * 6;
            bg.setCornerRadius(r);
            // The active button gets a blue fill and lighter blue stroke with white text; the
            // others get dark fills and grey text.
            bg.setColor(active ? 0xFF1976D2 : 0xFF2A2A3E);
            bg.setStroke(1, active ? 0xFF2196F3 : 0xFF3A3A4E);
            modeViews[i].setBackground(bg);
            modeViews[i].setTextColor(active ? 0xFFFFFFFF : 0xFFAAAAAA);
        }

        String[] names = {"点击·记录坐标", "滑动·记录路径", "找图·框选区域", "找色·获取颜色", "多点找色·逐点标记"};
        // mode must lie in 0..4, since a saved or passed value outside that range makes this index
        // throw.
        String label = names[mode];
        if (screenshot != null) {
            // With an image loaded the hint gains its size, for example "点击·记录坐标 | 1080×2400".
            label += " | " + screenshot.getWidth() + "×" + screenshot.getHeight();
        }
        modeHint.setText(label);

    }

    /**
     * Swaps the empty state for the canvas, hands it the bitmap and recomputes its image matrix
     * before redrawing.
     */
    public void showImage() {
        emptyState.setVisibility(View.GONE);
        canvasView.setVisibility(View.VISIBLE);
        canvasView.setImageBitmap(screenshot);
        canvasView.updateImageMatrix();
        canvasView.invalidate();

        // 显示底部操作面板（默认收起）
        actionsPanel.setVisibility(View.VISIBLE);
        // The panel always appears collapsed for a new image; the restore in onCreate reapplies
        // the saved state afterwards.
        panelExpanded = false;
        updateActionsPanel();

        // Runs last so the mode hint includes the new image's size and any old action is cleared.
        selectMode(DEFAULT_MODE);
    }

    /** 卸下当前图片，回到空状态 */
    public void clearImage() {
        // Clearing imageName makes onPause remove the saved image path, so the next start opens
        // empty.
        screenshot = null;
        imageName = "";
        // A null message hides the resolution warning and empties its text.
        setSizeWarning(null);
        actions.clear();
        canvasView.clearMarks();
        rebuildActionList();
        canvasView.setImageBitmap(null);
        canvasView.setVisibility(View.GONE);
        actionsPanel.setVisibility(View.GONE);
        emptyState.setVisibility(View.VISIBLE);
        coordText.setVisibility(View.GONE);
        hexText.setVisibility(View.GONE);
    }

    // ===== 图片选择（自定义弹窗 + 管理）=====

    public void showImagePicker() {
        // Lists image files in the app's external "images" folder; creating it first means a first
        // run gets the "no images" dialog rather than a null listing.
        File imgDir = new File(getExternalFilesDir(null), "images");
        if (!imgDir.exists()) imgDir.mkdirs();

        File[] imageFiles = imgDir.listFiles(new ImageFileFilter(3));
        // listFiles returns null when the folder cannot be read, and that case is treated the same
        // as an empty folder.
        if (imageFiles == null || imageFiles.length == 0) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle("选择截图");
            builder.setMessage("暂无已导入的图片。\n请先在编辑器中导入图片，再来分析。");
            builder.setPositiveButton("知道了", null);
            builder.show();
            return;
        }

        // Files are ordered by SharedComparator before the grid is built, so the adapter and
        // listeners all see the same index order.
        Arrays.sort(imageFiles, new SharedComparator(11));

        float density = getResources().getDisplayMetrics().density;
        // Thumbnails are 96dp, for example 288px at density 3; the loader is handed to the dismiss
        // listener below.
        int thumbSize = (int) (96 * density);
        ImageLoader bmLoader = new ImageLoader(thumbSize * 2);
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_image_picker);

        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            // The dialog spans 92% of the screen width with its own transparent background and a
            // 0.6 dim behind it.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.92);
            w.setLayout(width, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
            w.setDimAmount(0.6f);
        }

        TextView tvTitle = dialog.findViewById(R.id.tv_picker_title);
        TextView tvCount = dialog.findViewById(R.id.tv_picker_count);
        tvTitle.setText("选择截图");
        tvCount.setText(imageFiles.length + "张");

        // Single-element arrays and the shared set let the listener objects read and change the
        // selection flag, adapter and updater that this method creates.
        boolean[] selectMode = {false};
        LinkedHashSet<File> selectedSet = new LinkedHashSet<>();
        BaseAdapter gridAdapter[] = new BaseAdapter[1];

        TextView btnBatch = dialog.findViewById(R.id.btn_picker_batch);
        LinearLayout batchBar = dialog.findViewById(R.id.picker_batch_bar);
        TextView btnSelectAll = dialog.findViewById(R.id.btn_batch_select_all);
        TextView btnDelete = dialog.findViewById(R.id.btn_batch_delete);

        // SelectionUiUpdater receives the selection state, batch controls, count label and file
        // list so it can refresh them after each change.
        Runnable[] updateUI = {new SelectionUiUpdater(
                selectMode, btnBatch, batchBar, tvCount,
                selectedSet, imageFiles, btnSelectAll, btnDelete)};

        dialog.findViewById(R.id.btn_picker_close).setOnClickListener(new DialogButtonClickListener(dialog, 4));

        dialog.setOnDismissListener(new DialogDismissListener(2, bmLoader));

        GridView grid = dialog.findViewById(R.id.grid_picker);

        // 限制 GridView 最大高度，长列表可滚动而非铺满屏幕
        int cols = 3, totalItems = imageFiles.length;
        // Example at density 2 on a 2000px-tall screen: thumbSize 192, cellH 260, maxHeight
        // 1680-96-108=1476; 10 images give 4 rows and 1040px, so nothing changes, while 20 images
        // give 7 rows and 1820px, capping the grid's parent at 1476px so it scrolls.
        int rows = (totalItems + cols - 1) / cols;
        int cellH = thumbSize + (int)(34 * density);
        int gvHeight = rows * cellH;
        int maxHeight = (int)(getResources().getDisplayMetrics().heightPixels * 0.84f)
                - (int)(48 * density) - (int)(54 * density);
        if (gvHeight > maxHeight && maxHeight > 0) {
            // The grid's parent gets LinearLayout params, so that parent is expected to sit inside
            // a LinearLayout in the dialog layout.
            android.view.View scroll = (android.view.View) grid.getParent();
            scroll.setLayoutParams(new LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT, maxHeight));
        }
        ScreenshotAdapter adapter = new ScreenshotAdapter(this,
                imageFiles, thumbSize, bmLoader, selectMode, selectedSet);
        // The holder is filled only here, after the listeners' shared state exists, so listeners
        // must read gridAdapter[0] when an event fires.
        gridAdapter[0] = adapter;
        grid.setAdapter(adapter);

        // Taps and long presses get the same selection state, file list, adapter holder, updater
        // and dialog.
        grid.setOnItemClickListener(new FileSelectionListener(
                this, selectMode, selectedSet, imageFiles,
                gridAdapter, updateUI, dialog));

        grid.setOnItemLongClickListener(new ScreenshotItemLongClickListener(
                this, selectMode, selectedSet, imageFiles,
                gridAdapter, updateUI, dialog));

        // The batch toggle and the select-all button use the same listener class with different
        // inputs and codes.
        btnBatch.setOnClickListener(new DialogConfirmClickListener(
                selectMode, selectedSet, gridAdapter,
                updateUI, 6));

        btnSelectAll.setOnClickListener(new DialogConfirmClickListener(
                selectedSet, imageFiles, gridAdapter,
                updateUI, 7));

        // Deleting works on the shared selection set and is given the dialog.
        btnDelete.setOnClickListener(new SharedClickListener(this, selectedSet, dialog, 5));

        // Runs once before showing so the count and batch controls match the starting
        // non-selection state.
        updateUI[0].run();
        dialog.show();
    }

    // ===== 生成代码弹窗 =====

    public void showGenerateDialog() {
        // Requires at least one action, since get(0) throws on an empty list.
        ActionStep first = actions.get(0);
        // 找图：先把框选区域裁剪保存为模板图片
        if (first.type == 2) {
            // A width or height of zero or less, from an empty or inverted region, aborts before
            // any cropping.
            int regionW = first.x2 - first.x1;
            int regionH = first.y2 - first.y1;
            if (screenshot == null || screenshot.isRecycled() || regionW <= 0 || regionH <= 0) {
                Toast.makeText(this, "模板图片保存失败，无法生成找图代码", Toast.LENGTH_LONG).show();
                return;
            }
            // Clamps the start into the bitmap and shrinks the crop to fit; for a 1080px-wide
            // image with x1=1000 and x2=1200, regionW is 200 but cropW becomes min(200, 80)=80.
            int left = Math.max(0, Math.min(first.x1, screenshot.getWidth() - 1));
            int top = Math.max(0, Math.min(first.y1, screenshot.getHeight() - 1));
            int cropW = Math.min(regionW, screenshot.getWidth() - left);
            int cropH = Math.min(regionH, screenshot.getHeight() - top);
            if (cropW <= 0 || cropH <= 0) {
                Toast.makeText(this, "模板图片保存失败，无法生成找图代码", Toast.LENGTH_LONG).show();
                return;
            }
            // Bitmap.createBitmap can return the source itself when the crop covers the whole
            // bitmap, which is why the finally block checks crop != screenshot before recycling.
            Bitmap crop = Bitmap.createBitmap(screenshot, left, top, cropW, cropH);
            File dir = new File(getExternalFilesDir(null), "images");
            if (!dir.exists()) dir.mkdirs();
            // The name comes from the step's own coordinates and region size, not from the clamped
            // crop size.
            File cropFile = new File(dir, buildCropFileName(first));
            boolean saved = false;
            try (FileOutputStream out = new FileOutputStream(cropFile)) {
                crop.compress(Bitmap.CompressFormat.PNG, 100, out);
                // Success is judged by a non-empty file; the quality value has no effect for
                // lossless PNG.
                saved = cropFile.length() > 0;
            } catch (Exception e) {
                Toast.makeText(this, "裁剪保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            } finally {
                if (crop != screenshot && !crop.isRecycled()) {
                    crop.recycle();
                }
            }
            if (!saved) {
                Toast.makeText(this, "模板图片保存失败，无法生成找图代码", Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The membership gate comes after the template crop, so for region steps the PNG is
        // already written when the paywall shows.
        if (!MembershipManager.getInstance(this).isMember()) {
            PaywallDialog.showFeatureGate(this, "脚本生成");
            return;
        }

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_generate_code);

        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.92);
            w.setLayout(width, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
            w.setDimAmount(0.6f);
        }

        TextView codeView = dialog.findViewById(R.id.tv_gen_code);
        CompoundButton limitBox = dialog.findViewById(R.id.cb_limit_region);
        CheckBox findAllBox = dialog.findViewById(R.id.cb_find_all);
        EditText marginInput = dialog.findViewById(R.id.et_margin);
        RadioGroup colorModeGroup = dialog.findViewById(R.id.rg_color_mode);
        View regionOptions = dialog.findViewById(R.id.region_options);
        View marginRow = dialog.findViewById(R.id.margin_row);

        // 区域选项仅对找图/找色/多点找色显示
        int type = actions.get(0).type;
        // Region options appear only for types 2, 3 and 4; the find-all box only for 2 and the
        // color mode group only for 3.
        regionOptions.setVisibility(type != 2 && type != 3 && type != 4 ? View.GONE : View.VISIBLE);
        findAllBox.setVisibility(type == 2 ? View.VISIBLE : View.GONE);
        colorModeGroup.setVisibility(type != 3 ? View.GONE : View.VISIBLE);
        limitBox.setChecked(limitRegion);
        findAllBox.setChecked(findAll);
        if (colorMode == 1) {
            colorModeGroup.check(R.id.rb_color_point);
        } else if (colorMode == 2) {
            colorModeGroup.check(R.id.rb_color_all);
        } else {
            colorModeGroup.check(R.id.rb_color_find);
        }
        marginInput.setText(String.valueOf(margin));
        // Puts the cursor after the pre-filled margin so typing appends to it.
        marginInput.setSelection(marginInput.getText().length());

        // The margin-row updater and preview refresher are shared by every option listener, so
        // each change reapplies visibility and regenerates the code.
        MarginRowUpdater marginRowUpdater = new MarginRowUpdater(this, marginRow, type);
        CodePreviewRefresher codeRefresher = new CodePreviewRefresher(this, marginInput, codeView, 8);
        limitBox.setOnCheckedChangeListener(new ToggleCheckListener(this, marginRowUpdater, codeRefresher, 1));
        findAllBox.setOnCheckedChangeListener(new AnalyzerCheckListener(this, codeRefresher));
        colorModeGroup.setOnCheckedChangeListener(new ModeChangeListener(this, marginRowUpdater, codeRefresher));
        marginInput.addTextChangedListener(new RunnableTextWatcher(codeRefresher));
        // Running both once before the dialog shows gives the right margin row and a code preview
        // without waiting for user input.
        marginRowUpdater.run();
        codeRefresher.run();

        dialog.findViewById(R.id.btn_gen_close).setOnClickListener(new DialogButtonClickListener(dialog, 5));
        dialog.findViewById(R.id.btn_gen_back).setOnClickListener(new DialogButtonClickListener(dialog, 6));
        dialog.findViewById(R.id.btn_gen_copy).setOnClickListener(new ClickListener(this, 14, codeView));
        dialog.findViewById(R.id.btn_gen_insert)
                .setOnClickListener(new SharedClickListener(this, codeView, dialog, 6));
        dialog.show();
    }

    public void loadImageFile(File file) {
        // A file that fails to decode keeps the current image, actions and name untouched.
        Bitmap bmp = android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bmp == null) { Toast.makeText(this, "无法加载图片", Toast.LENGTH_SHORT).show(); return; }
        Bitmap oldScreenshot = screenshot;
        screenshot = bmp;
        imageName = file.getName();
        actions.clear();
        canvasView.clearMarks();
        rebuildActionList();
        checkScreenSize(screenshot);
        int w = screenshot.getWidth(), h = screenshot.getHeight();
        showImage();
        // The old bitmap is recycled only after showImage has handed the canvas the new one, so
        // the canvas never draws a recycled bitmap.
        if (oldScreenshot != null && oldScreenshot != screenshot && !oldScreenshot.isRecycled()) {
            oldScreenshot.recycle();
        }
        Toast.makeText(this, "已加载: " + w + "×" + h + "  " + imageName, Toast.LENGTH_SHORT).show();
    }

    // ===== 回调实现 =====

    /** 替换当前动作列表（单动作工作流，新动作覆盖旧动作） */
    @Override
    public void onActionCompleted(ActionStep action) {
        // Clearing first keeps one action in the list; rebuildActionList then shows the new row
        // and expands the panel.
        actions.clear();
        actions.add(action);
        rebuildActionList();
    }

    // ===== 底部面板管理 =====

    /** 生成裁剪文件名（cj_ + 原图名 + 坐标/尺寸 + .png） */
    public String buildCropFileName(ActionStep action) {
        // Example: imageName "shot.png" with x1=100, y1=200, x2=300, y2=260 gives
        // "cj_shot_100_200_200x60.png"; a name whose only dot is at index 0 keeps its full text.
        String baseName = imageName;
        int dotIndex = baseName.lastIndexOf('.');
        if (dotIndex > 0) baseName = baseName.substring(0, dotIndex);
        return "cj_" + baseName + "_"
                + action.x1 + "_" + action.y1 + "_"
                + (action.x2 - action.x1) + "x" + (action.y2 - action.y1)
                + ".png";
    }

    public void updateActionsPanel() {
        // Expanded shows ▼ plus either the list or the empty message; collapsed shows ▲ and hides
        // both.
        if (panelExpanded) {
            expandArrow.setText("▼");
            if (!actions.isEmpty()) {
                actionsScroll.setVisibility(View.VISIBLE);
                noActionsView.setVisibility(View.GONE);
            } else {
                actionsScroll.setVisibility(View.GONE);
                noActionsView.setVisibility(View.VISIBLE);
            }
        } else {
            expandArrow.setText("▲");
            actionsScroll.setVisibility(View.GONE);
            noActionsView.setVisibility(View.GONE);
        }
    }

    /** 设置分辨率比对提示（null=隐藏） */
    public void setSizeWarning(String msg) {
        if (sizeWarning == null) {
            return;
        }
        if (msg == null) {
            sizeWarning.setText("");
            sizeWarning.setVisibility(View.GONE);
        } else {
            sizeWarning.setText(msg);
            sizeWarning.setVisibility(View.VISIBLE);
        }
    }

    /** 比对图片与本机截屏分辨率，尺寸不一致时给出警告 */
    public void checkScreenSize(Bitmap bmp) {
        // Screen size comes from ScreenCapturer; a recycled or missing bitmap, or a width or
        // height of zero or less, hides the warning.
        ScreenCapturer cap = ScreenCapturer.getInstance(this);
        int sw = cap.screenWidth;
        if (bmp == null || bmp.isRecycled() || sw <= 0) {
            setSizeWarning(null);
            return;
        }
        int sh = cap.screenHeight;
        if (sh <= 0) {
            setSizeWarning(null);
            return;
        }
        int bw = bmp.getWidth();
        int bh = bmp.getHeight();
        if (bw == sw && bh == sh) {
            setSizeWarning(null);
            return;
        }
        float imgRatio = (float) bw / bh;
        float screenRatio = (float) sw / sh;
        // Example: a 720×1600 image against a 1080×2400 screen has equal ratios of 0.45 and gets
        // the offset warning, while 1080×1920 (0.5625) differs by more than 0.03 and gets the
        // not-this-device warning.
        boolean sameRatio = Math.abs(imgRatio - screenRatio) < 0.03f;
        String msg;
        if (sameRatio) {
            msg = "⚠ 图片 " + bw + "×" + bh + " 与本机 " + sw + "×" + sh
                    + " 尺寸不同，生成的坐标会偏移";
        } else {
            msg = "⚠ 这张图可能不是本机截图或不完整（" + bw + "×" + bh
                    + "），生成的坐标与找图模板可能无效";
        }
        setSizeWarning(msg);
    }

    // ===== 底部操作列表 =====

    public void rebuildActionList() {
        // Rows are rebuilt from scratch on each call, so the container always mirrors actions
        // exactly.
        actionsContainer.removeAllViews();
        float d = getResources().getDisplayMetrics().density;

        int n = actions.size();
        actionsTitle.setText("当前操作" + (n > 0 ? "" : " (空)"));

        // With no actions only the visibility is refreshed; panelExpanded keeps its value.
        if (n == 0) {
            updateActionsPanel();
            return;
        }
        noActionsView.setVisibility(View.GONE);

        for (int i = 0; i < actions.size(); i++) {
            ActionStep a = actions.get(i);

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setPadding((int)(10*d), (int)(6*d), (int)(10*d), (int)(6*d));

            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFF16213E);
            bg.setCornerRadius(6 * d);
            row.setBackground(bg);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = (int)(3 * d);
            row.setLayoutParams(lp);

            String icon;
            // Each step type gets its own icon and any unknown type shows "?".
            switch (a.type) {
                case 0: icon = "👆"; break;
                case 1: icon = "↔️"; break;
                case 3: icon = "🎨"; break;
                case 4: icon = "🎯"; break;
                case 2: icon = "🔍"; break;
                default: icon = "?"; break;
            }

            TextView tv = new TextView(this);
            tv.setText(icon);
            tv.setTextSize(14);
            tv.setTextColor(0xFFCCCCCC);
            row.addView(tv, new LinearLayout.LayoutParams((int)(28*d), LinearLayout.LayoutParams.WRAP_CONTENT));

            // 标签，其后为颜色操作的色块和多点颜色列表
            TextView label = new TextView(this);
            label.setText(a.label);
            label.setTextColor(0xFFCCCCCC);
            label.setTextSize(12);
            label.setTypeface(Typeface.MONOSPACE);
            // The label takes weight 1, pushing the color dots, hint and number to the right edge.
            row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            if (a.type == 3) {
                View colorBox = new View(this);
                GradientDrawable boxBg = new GradientDrawable();
                boxBg.setShape(GradientDrawable.OVAL);
                // Type 3 steps need a colorCode that Color.parseColor accepts, such as "#RRGGBB".
                boxBg.setColor(Color.parseColor(a.colorCode));
                boxBg.setStroke((int) d, 0xFF555555);
                colorBox.setBackground(boxBg);
                LinearLayout.LayoutParams boxLp = new LinearLayout.LayoutParams((int)(18*d), (int)(18*d));
                boxLp.rightMargin = (int)(6*d);
                row.addView(colorBox, boxLp);
            }
            if (a.type == 4 && a.pointColors.size() > 0) {
                // At most five dots are drawn, the first with an orange ring and the rest purple;
                // 8 colors give five dots and a "+3" label.
                int previewMax = Math.min(a.pointColors.size(), 5);
                for (int ci = 0; ci < previewMax; ci++) {
                    View box = new View(this);
                    GradientDrawable boxBg = new GradientDrawable();
                    boxBg.setShape(GradientDrawable.OVAL);
                    boxBg.setColor(Color.parseColor(a.pointColors.get(ci)));
                    boxBg.setStroke((int) d, ci == 0 ? 0xFFFF5722 : 0xFF9C27B0);
                    box.setBackground(boxBg);
                    LinearLayout.LayoutParams boxLp = new LinearLayout.LayoutParams((int)(16*d), (int)(16*d));
                    boxLp.rightMargin = (int)(3*d);
                    row.addView(box, boxLp);
                }
                if (a.pointColors.size() > 5) {
                    TextView moreTv = new TextView(this);
                    moreTv.setText("+" + (a.pointColors.size() - 5));
                    moreTv.setTextColor(0xFF666666);
                    moreTv.setTextSize(10);
                    LinearLayout.LayoutParams moreLp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    moreLp.rightMargin = (int)(4*d);
                    row.addView(moreTv, moreLp);
                }
            }

            // 找图动作显示长按提示
            if (a.type == 2) {
                TextView hintTv = new TextView(this);
                hintTv.setText("长按复制");
                hintTv.setTextColor(0xFF888888);
                hintTv.setTextSize(9);
                LinearLayout.LayoutParams hLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                hLp.rightMargin = (int) d * 6;
                row.addView(hintTv, hLp);

                // Only region steps get a long-press handler, which receives this activity and the
                // step.
                row.setOnLongClickListener(new LongClickListener(this, 4, a));
            }

            TextView numTv = new TextView(this);
            // Numbers are 1-based, so the first row shows "#1".
            numTv.setText("#" + (i + 1));
            numTv.setTextColor(0xFF666666);
            numTv.setTextSize(10);
            row.addView(numTv);

            actionsContainer.addView(row);
        }

        // 有操作时自动展开
        if (!panelExpanded) {
            panelExpanded = true;
        }
        updateActionsPanel();
    }
}
