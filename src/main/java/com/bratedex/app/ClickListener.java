/*
 * Routes button and item clicks from many screens through one listener, whose action number
 * decides what target and payload are cast to and what happens. Branches cover completion picks, a
 * full-screen log viewer dialog, editor word wrap and text insertion, file-manager menus,
 * selection and breadcrumbs, script folder navigation, image insertion choices, membership and
 * schedule dialogs, copying to the clipboard and opening a URL. The casts only succeed if the
 * creator passed the types its action expects; a mismatch fails with ClassCastException when the
 * click happens. The log viewer branch builds the whole view tree, wires LogPanel's listeners,
 * shows the dialog and then starts loading the file on the panel's read executor.
 */
package com.bratedex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public final class ClickListener implements View.OnClickListener {
    /**
     * Chooses the branch in onClick; values not handled by cases 0 to 14 fall into default, which
     * opens a URL.
     */
    public final int action;
    /**
     * The object acted on; its type depends on action, for example an adapter, activity, service,
     * panel or dialog.
     */
    public final Object target;
    /**
     * Extra data for the branch, such as a view holder, file, path, task or URL; its type also
     * depends on action.
     */
    public final Object payload;

    public ClickListener(Object target, int action, Object payload) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                CompletionAdapter adapter = (CompletionAdapter) target;
                ItemViewHolder holder = (ItemViewHolder) payload;
                int position = holder.getBindingAdapterPosition();
                // -1 means the holder is no longer bound to an adapter position, so the click is
                // ignored.
                if (position != -1) {
                    CodeCompletionPopup popup = adapter.popup;
                    if (popup != null) {
                        // The selected position is set before acceptCompletion runs, so it acts on
                        // the item that was clicked.
                        popup.adapter.setSelectedPosition(position);
                        popup.acceptCompletion();
                    }
                }
                return;
            }
            case 1: {
                // Builds and shows the full-screen log viewer dialog
                LogListAdapter adapter = (LogListAdapter) target;
                FileInfo file = (FileInfo) payload;
                // The crash-log flag of FileInfo is used as crash mode here. It picks the dialog
                // title and is passed on to LogPanel.
                CrashLogActivity activity = (CrashLogActivity) adapter.source;
                File logFile = file.file;
                boolean crashMode = file.crashLog;
                // A finishing activity, a null file or a missing file means the click does
                // nothing, with no message.
                if (!activity.isFinishing()) {
                    if (logFile != null) {
                        if (logFile.exists()) {
                            LogPanel panel = new LogPanel(activity, logFile, crashMode);
                            FrameLayout decorView = new FrameLayout(panel.activity);
                            decorView.setBackgroundColor(0xff1A1A1A);
                            FrameLayout headerBar = new FrameLayout(panel.activity);
                            headerBar.setBackgroundColor(0xff2D2D2D);
                            // 48dp matches the back button size and the top margin of the button
                            // row, so the three stack without gaps.
                            headerBar.setMinimumHeight(panel.dpToPx(48));
                            TextView titleView = new TextView(panel.activity);
                            titleView.setText(panel.crashMode ? "崩溃详情" : "脚本日志详情");
                            titleView.setTextColor(0xffffffff);
                            titleView.setTextSize(16f);
                            titleView.setTypeface(null, Typeface.BOLD);
                            // Gravity.START | CENTER_VERTICAL, as for the back button below.
                            titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            titleView.setSingleLine(true);
                            titleView.setEllipsize(TextUtils.TruncateAt.END);
                            FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(-1, -2, Gravity.START | Gravity.CENTER_VERTICAL);
                            // The 52dp left margin keeps the title clear of the 48dp back button.
                            titleLp.leftMargin = panel.dpToPx(52);
                            // The 130dp right margin keeps room for the three action labels on the
                            // right, and the title is cut with an ellipsis before them.
                            titleLp.rightMargin = panel.dpToPx(130);
                            headerBar.addView(titleView, titleLp);
                            ImageButton backBtn = new ImageButton(panel.activity);
                            backBtn.setImageResource(R.drawable.ic_arrow_back);
                            backBtn.setBackgroundColor(0);
                            backBtn.setPadding(panel.dpToPx(12), panel.dpToPx(8), panel.dpToPx(8), panel.dpToPx(8));
                            FrameLayout.LayoutParams backLp = new FrameLayout.LayoutParams(panel.dpToPx(48), panel.dpToPx(48));
                            backLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                            headerBar.addView(backBtn, backLp);
                            LinearLayout headerActions = new LinearLayout(panel.activity);
                            headerActions.setOrientation(LinearLayout.HORIZONTAL);
                            headerActions.setGravity(Gravity.CENTER_VERTICAL);
                            // Gravity.END | CENTER_VERTICAL pins the actions to
                            // the right edge of the header.
                            FrameLayout.LayoutParams actionsLp = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.CENTER_VERTICAL);
                            TextView wrapBtn = new TextView(panel.activity);
                            wrapBtn.setText("换行");
                            wrapBtn.setTextColor(0xff888888);
                            wrapBtn.setTextSize(13f);
                            wrapBtn.setPadding(panel.dpToPx(12), panel.dpToPx(8), panel.dpToPx(4), panel.dpToPx(8));
                            headerActions.addView(wrapBtn);
                            TextView openBtn = new TextView(panel.activity);
                            openBtn.setText("打开");
                            openBtn.setTextColor(0xff4FC1FF);
                            openBtn.setTextSize(13f);
                            openBtn.setPadding(panel.dpToPx(8), panel.dpToPx(8), panel.dpToPx(8), panel.dpToPx(8));
                            headerActions.addView(openBtn);
                            TextView copyBtn = new TextView(panel.activity);
                            copyBtn.setText("复制");
                            copyBtn.setTextColor(0xff4FC1FF);
                            copyBtn.setTextSize(13f);
                            copyBtn.setPadding(panel.dpToPx(8), panel.dpToPx(8), panel.dpToPx(12), panel.dpToPx(8));
                            headerActions.addView(copyBtn);
                            headerBar.addView(headerActions, actionsLp);
                            decorView.addView(headerBar, new FrameLayout.LayoutParams(-1, -2));
                            panel.containerLayout = new LinearLayout(panel.activity);
                            panel.containerLayout.setOrientation(LinearLayout.HORIZONTAL);
                            panel.containerLayout.setGravity(Gravity.CENTER_VERTICAL);
                            panel.containerLayout.setBackgroundColor(0xff252525);
                            panel.containerLayout.setPadding(panel.dpToPx(10), panel.dpToPx(6), panel.dpToPx(10), panel.dpToPx(6));
                            HorizontalScrollView btnRowScroll = new HorizontalScrollView(panel.activity);
                            btnRowScroll.setHorizontalScrollBarEnabled(false);
                            btnRowScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
                            btnRowScroll.setFillViewport(true);
                            btnRowScroll.setBackgroundColor(0xff252525);
                            btnRowScroll.addView(panel.containerLayout, new FrameLayout.LayoutParams(-2, -1));
                            // Gravity TOP with a 48dp top margin places this 36dp row directly
                            // under the header.
                            FrameLayout.LayoutParams contLp = new FrameLayout.LayoutParams(-1, panel.dpToPx(36), Gravity.TOP);
                            contLp.topMargin = panel.dpToPx(48);
                            decorView.addView(btnRowScroll, contLp);
                            // 84dp is the 48dp header plus the 36dp button row; the list and the
                            // empty view are both pushed down by this offset.
                            panel.topOffset = panel.dpToPx(84);
                            panel.edgeInset = panel.dpToPx(6);
                            // The RecyclerView goes inside this panel-aware frame rather than
                            // straight into decorView, so the horizontal offset fields reset by
                            // the wrap toggle belong to it.
                            panel.fastScroller = new ScrollableFrameLayout(panel, panel.activity);
                            panel.recyclerView = new RecyclerView(panel.activity, null);
                            panel.layoutManager = new LinearLayoutManager(panel.activity);
                            panel.recyclerView.setLayoutManager(panel.layoutManager);
                            panel.recyclerView.setItemAnimator(null);
                            panel.recyclerView.setHasFixedSize(true);
                            // Item animations are off, the size is fixed and 24 off-screen views
                            // are cached, keeping rebinds cheap when scrolling long logs.
                            panel.recyclerView.setItemViewCacheSize(24);
                            panel.recyclerView.setClipToPadding(false);
                            // The 36dp bottom padding, with clipToPadding off, lets the last line
                            // scroll above the bottom edge, where the floating hint sits 28dp up.
                            panel.recyclerView.setPadding(panel.dpToPx(4), panel.dpToPx(4), panel.dpToPx(4), panel.dpToPx(36));
                            panel.recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                            // The list starts GONE. Until then, the empty view below shows the
                            // loading text in the same area.
                            panel.recyclerView.setVisibility(View.GONE);
                            panel.adapter = new LogListAdapter(panel);
                            panel.recyclerView.setAdapter(panel.adapter);
                            panel.fastScroller.addView(panel.recyclerView, new FrameLayout.LayoutParams(-1, -1));
                            FrameLayout.LayoutParams rvLp = new FrameLayout.LayoutParams(-1, -1);
                            rvLp.topMargin = panel.topOffset;
                            decorView.addView(panel.fastScroller, rvLp);
                            panel.emptyView = new TextView(panel.activity);
                            panel.emptyView.setText("正在加载日志…");
                            panel.emptyView.setTextColor(0xff888888);
                            panel.emptyView.setTextSize(13f);
                            panel.emptyView.setGravity(Gravity.CENTER);
                            panel.emptyView.setPadding(panel.dpToPx(24), panel.dpToPx(24), panel.dpToPx(24), panel.dpToPx(24));
                            FrameLayout.LayoutParams emptyLp = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
                            emptyLp.topMargin = panel.topOffset;
                            decorView.addView(panel.emptyView, emptyLp);
                            // The scrollbar view is added after the list and the empty view, so it
                            // draws over both across the full dialog.
                            decorView.addView(panel.minimapView = new ScrollbarView(panel, panel.activity), new FrameLayout.LayoutParams(-1, -1));
                            panel.hintView = new TextView(panel.activity);
                            panel.hintView.setTextColor(0xffffffff);
                            panel.hintView.setTextSize(12f);
                            panel.hintView.setGravity(Gravity.CENTER);
                            panel.hintView.setPadding(panel.dpToPx(14), panel.dpToPx(8), panel.dpToPx(14), panel.dpToPx(8));
                            panel.hintView.setVisibility(View.GONE);
                            GradientDrawable hintBg = new GradientDrawable();
                            hintBg.setCornerRadius(panel.dpToPx(18));
                            hintBg.setColor(0xE6323232);
                            panel.hintView.setBackground(hintBg);
                            // The hint starts GONE and its tap runs LogExportClickListener kind 0;
                            // the open and copy labels use kinds 1 and 2.
                            panel.hintView.setOnClickListener(new LogExportClickListener(panel, 0));
                            // Gravity BOTTOM | CENTER_HORIZONTAL, so the hint floats 28dp
                            // above the bottom edge.
                            FrameLayout.LayoutParams hintLp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                            hintLp.bottomMargin = panel.dpToPx(28);
                            decorView.addView(panel.hintView, hintLp);
                            // The wrap label passes itself as payload so case 9 can recolour it.
                            wrapBtn.setOnClickListener(new ClickListener(panel, 9, wrapBtn));
                            openBtn.setOnClickListener(new LogExportClickListener(panel, 1));
                            copyBtn.setOnClickListener(new LogExportClickListener(panel, 2));
                            // Two scroll listeners are attached, one built with 1 and one with the
                            // default constructor; both observe every scroll of the list.
                            panel.recyclerView.addOnScrollListener(new LogPanel.LineScrollListener(panel, 1));
                            RecyclerView rv = panel.recyclerView;
                            LogPanel.LineScrollListener thumbUpdater = new LogPanel.LineScrollListener(panel);
                            rv.addOnScrollListener(thumbUpdater);
                            // LayoutChangeListener kind 0 gets the panel, so size changes of the
                            // list reach it.
                            panel.recyclerView.addOnLayoutChangeListener(new LayoutChangeListener(0, panel));
                            Dialog dialog = new Dialog(panel.activity);
                            // FEATURE_NO_TITLE must be requested before
                            // setContentView.
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(decorView);
                            Window win = dialog.getWindow();
                            if (win != null) {
                                win.setLayout(-1, -1);
                                win.setBackgroundDrawableResource(android.R.color.black);
                                win.setStatusBarColor(0xff2D2D2D);
                            }
                            // The back button gets a DialogButtonClickListener of kind 1, and the
                            // panel hears the dismissal through DialogDismissListener kind 1.
                            backBtn.setOnClickListener(new DialogButtonClickListener(dialog, 1));
                            dialog.setOnDismissListener(new DialogDismissListener(1, panel));
                            dialog.show();
                            // The scrollbar updater is posted only after show, so it runs once the
                            // dialog is on screen.
                            panel.mainHandler.post(panel.scrollbarUpdater);
                            // Files over 0x100000 bytes (1 MiB) get the longer loading text that
                            // mentions building an index on first open.
                            panel.emptyView.setText(panel.logFile.length() > 0x100000 ? "正在加载日志…（首次打开大文件需要建立索引）" : "正在加载日志…");
                            LogViewerAction loadTask = new LogViewerAction(panel, 1);
                            // Loading runs as LogViewerAction kind 1 on readExecutor, off the
                            // click thread, after all views and listeners are in place.
                            panel.readExecutor.execute(loadTask);
                        }
                    }
                }
                return;
            }
            case 2: {
                EditorActivity activity = (EditorActivity) target;
                View btn = (View) payload;
                // Flips the flag first, then sets the editor to match its new value.
                activity.wordWrapEnabled = !activity.wordWrapEnabled;
                int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
                if (activity.wordWrapEnabled) {
                    // With wrap on, the editor is held to the screen width in pixels and
                    // horizontal scrolling is turned off, so lines break at that width.
                    activity.editor.setMinWidth(0);
                    activity.editor.setMinimumWidth(0);
                    activity.editor.setWidth(screenWidth);
                    activity.editor.setHorizontallyScrolling(false);
                    btn.setAlpha(1.0f);
                } else {
                    activity.editor.setMinWidth(0);
                    activity.editor.setMinimumWidth(0);
                    // With wrap off, a fixed 10000 px width and horizontal scrolling let long
                    // lines run on; the button dims to half alpha to show the off state.
                    activity.editor.setWidth(10000);
                    activity.editor.setHorizontallyScrolling(true);
                    btn.setAlpha(0.5f);
                }
                return;
            }
            case 3: {
                EditorActivity activity = (EditorActivity) target;
                // The payload string is inserted as its own undo step.
                activity.resetSnapshotState();
                // Inserts at the editor's insertText position; the payload must be a String.
                activity.editor.insertText((String) payload);
                return;
            }
            case 4: {
                FileListAdapter adapter = (FileListAdapter) target;
                FileEntry dir = (FileEntry) payload;
                // Clicks are ignored while the list is in selection mode or has no owner.
                if (adapter.selectionMode) return;
                if (adapter.owner == null) return;
                FileManagerActivity activity = (FileManagerActivity) adapter.owner.host;
                // The two lists differ in length and order, so the same index names a different
                // action depending on dir.isDirectory.
                String[] actions = dir.isDirectory ? new String[]{"重命名", "复制路径", "删除"} : new String[]{"打开", "重命名", "复制路径", "分享", "详情", "删除"};
                com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity);
                builder.setTitle(dir.name);
                // FileActionListener kind 0 gets the entry as well, so it can tell which of the
                // two lists the picked index belongs to.
                builder.setItems(actions, new FileActionListener(activity, dir, 0));
                builder.show();
                return;
            }
            case 5: {
                FileListAdapter adapter = (FileListAdapter) target;
                FileViewHolder holder = (FileViewHolder) payload;
                // The holder's current binding position is read at click time, so the toggle
                // follows the row even after the list shifts.
                adapter.toggleSelection(holder.getBindingAdapterPosition());
                return;
            }
            case 6: {
                FileManagerActivity activity = (FileManagerActivity) target;
                String path = (String) payload;
                // Selection mode is left before the directory changes, so no selection carries
                // over into the new folder.
                if (activity.adapter.selectionMode) {
                    activity.exitSelectionMode();
                }
                // An empty path stands for the root; any other path is resolved under rootDir, not
                // the current directory.
                if (path.isEmpty()) {
                    activity.currentDir = activity.rootDir;
                } else {
                    activity.currentDir = new File(activity.rootDir, path);
                }
                // The file list is reloaded before the breadcrumbs and title are rebuilt from the
                // new currentDir.
                activity.loadFiles();
                activity.refreshBreadcrumbs();
                activity.updateTitle();
                return;
            }
            case 7: {
                FloatingControlService service = (FloatingControlService) target;
                ScriptManager.FolderInfo folder = (ScriptManager.FolderInfo) payload;
                // The current path is pushed onto pathStack before it is replaced, keeping the
                // route back to the parent.
                service.pathStack.push(service.currentPath);
                service.currentPath = folder.path;
                service.refreshScriptList();
                return;
            }
            case 8: {
                ImageGridAdapter adapter = (ImageGridAdapter) target;
                File file = (File) payload;
                EditorActivity activity = (EditorActivity) adapter.host;
                String name = file.getName();
                com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity);
                builder.setTitle(name);
                // DeleteConfirmListener kind 1 gets the name and file, and handles the two
                // choices: insert directly or crop first.
                builder.setItems(new String[]{"直接插入脚本", "裁剪后插入"}, new DeleteConfirmListener(activity, name, file, 1));
                builder.show();
                return;
            }
            case 9: {
                // Toggles line wrapping and resets horizontal scroll state
                LogPanel panel = (LogPanel) target;
                TextView wrapBtn = (TextView) payload;
                // Marks the horizontal offset as needing recalculation once the lines are measured
                // again.
                panel.offsetDirty = true;
                // lastSampleTime is set 600 ms ahead of now.
                panel.lastSampleTime = System.currentTimeMillis() + 600L;
                // The wrap state lives in filterActive; the label turns blue when it is on and
                // grey when it is off.
                panel.filterActive = !panel.filterActive;
                wrapBtn.setTextColor(panel.filterActive ? 0xff4FC1FF : 0xff888888);
                // Max text width and both scroller offsets go to 0, since widths measured under
                // the old wrap mode no longer apply.
                panel.maxTextWidth = 0;
                panel.fastScroller.maxOffset = 0;
                panel.fastScroller.offset = 0;
                OverScroller scroller = panel.fastScroller.scroller;
                // A running fling is stopped so it cannot move the offset away from 0 after the
                // reset.
                if (!scroller.isFinished()) scroller.forceFinished(true);
                ScrollableFrameLayout frame = panel.fastScroller;
                // The panel is told to sync its horizontal offset and redraw the minimap with the
                // zeroed values.
                frame.host.syncHorizontalOffset();
                frame.host.invalidateMinimap();
                // The scroll samples are zeroed and their count, sum and base reset, so no old
                // samples carry over after the toggle.
                if (panel.scrollSamples != null) Arrays.fill(panel.scrollSamples, 0);
                panel.sampleCount = 0;
                panel.sampleSum = 0;
                panel.sampleBase = 0;
                // Every row is rebound under the new wrap mode, and LogViewerAction kind 0 is
                // posted to the list so it runs after that pass.
                panel.adapter.notifyDataSetChanged();
                panel.recyclerView.post(new LogViewerAction(panel, 0));
                return;
            }
            case 10: {
                MainActivity activity = (MainActivity) target;
                String folderPath = (String) payload;
                // Navigation is blocked while the script list is selecting items for export; the
                // user is told to finish or leave that selection first.
                if (activity.scriptAdapter != null && activity.scriptAdapter.selectionMode) {
                    Toast.makeText(activity, "请先完成或退出导出选择", Toast.LENGTH_SHORT).show();
                } else {
                    activity.navigateTo(folderPath);
                }
                return;
            }
            case 11: {
                MembershipActivity activity = (MembershipActivity) target;
                Dialog dialog = (Dialog) payload;
                // The dialog is dismissed before the activity finishes.
                dialog.dismiss();
                activity.finish();
                return;
            }
            case 12: {
                androidx.appcompat.app.AppCompatDialog dialog = (androidx.appcompat.app.AlertDialog) target;
                Activity activity = (Activity) payload;
                // The dialog is dismissed before MembershipActivity is started from the payload
                // activity.
                dialog.dismiss();
                activity.startActivity(new Intent(activity, MembershipActivity.class));
                return;
            }
            case 13: {
                // A null listener makes the click do nothing; otherwise it must be a
                // ScheduleActivity, which opens the dialog for the clicked task.
                ScheduleListHost listener = ((ScheduleAdapter) target).listener;

                if (listener != null) {
                    ((ScheduleActivity) listener).showScheduleDialog((ScheduleManager.ScheduleTask) payload);
                }
                return;
            }
            case 14: {
                ScreenshotAnalyzerActivity activity = (ScreenshotAnalyzerActivity) target;
                TextView codeView = (TextView) payload;
                // Copies the code view's current text as plain text, with a fixed label, then
                // confirms with a toast.
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("RunPilot代码", codeView.getText().toString()));
                Toast.makeText(activity, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
                return;
            }
            default: {
                // Reached by any action outside 0 to 14; the payload is taken as a URL and opened
                // through UpdateHelper from the target activity.
                String url = (String) payload;
                UpdateHelper.openUrl((Activity) target, url);
                return;
            }
        }
    }
}
