/*
 * Handles the editor screen's buttons, with actionId choosing the action on one EditorActivity.
 * The actions are snippets, find navigation, replace and replace-all, the log and image panels,
 * undo and redo, run, rename, and otherwise the symbol popup. Most cases read or change the
 * activity's fields directly and then call its refresh methods, so all shared state lives in the
 * activity. Both replace paths push the old text onto undoStack, cap it at 50, clear redoStack and
 * set ignoreTextChange around the edit.
 */
package com.bratedex.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

public final class EditorButtonListener implements View.OnClickListener {
    public final int actionId; public final EditorActivity editor;
    public EditorButtonListener(EditorActivity editor, int actionId) {
        this.actionId = actionId; this.editor = editor;
    }
    @Override public final void onClick(View v) {
        EditorActivity e = editor;
        switch (actionId) {
            case 0: {
                e.setSnippetsVisible(false);
                break;
            }
            case 1: {
                if (!e.findMatches.isEmpty()) {
                    // Steps back with wrap-around. Adding size before the modulo keeps the index
                    // non-negative: index 0 of 3 matches becomes (0-1+3)%3 = 2.
                    e.currentMatchIndex = (e.currentMatchIndex - 1 + e.findMatches.size()) % e.findMatches.size();
                    e.highlightCurrentMatch();
                    e.updateFindCount();
                }
                break;
            }
            case 2: {
                e.findNext();
                break;
            }
            case 3: {
                e.hideFindBar();
                break;
            }
            case 4: {
                // Does nothing when there are no matches or no current index.
                if (!e.findMatches.isEmpty() && e.currentMatchIndex >= 0) {
                    String replacement = e.replaceInput.getText().toString();
                    // The pair holds start and end offsets into the editor text, which replace
                    // uses directly.
                    int[] match = e.findMatches.get(e.currentMatchIndex);
                    e.undoStack.push(new UndoState(e.editor.getText().toString(), e.editor.getSelectionStart()));
                    // push adds at the head and pollLast drops the tail, so when a 51st entry
                    // arrives the oldest one goes.
                    if (e.undoStack.size() > 50) e.undoStack.pollLast();
                    // A new edit makes the saved redo states meaningless, so they are discarded.
                    e.redoStack.clear();
                    e.ignoreTextChange = true;
                    // Edits the Editable in place, so only the matched range changes.
                    e.editor.getText().replace(match[0], match[1], replacement);
                    e.ignoreTextChange = false;
                    e.resetSnapshotState();
                    e.updateUndoRedoButtons();
                    // Searches again because every match after the replaced one has shifted by the
                    // length difference.
                    e.findAll(e.findQuery, true);
                }
                break;
            }
            case 5: {
                if (!e.findMatches.isEmpty()) {
                    String replacement = e.replaceInput.getText().toString();
                    String query = e.findQuery;
                    String text = e.editor.getText().toString();
                    StringBuilder result = new StringBuilder(text);
                    String lowerText = text.toLowerCase();
                    String lowerQuery = query.toLowerCase();
                    // Taken from findMatches before the rewrite and reported in the toast.
                    int count = e.findMatches.size();
                    // Walks the same non-overlapping matches as findAll, from the start; shift keeps
                    // each offset in step with the replacements already made. Matching ignores case
                    // through the lowercased copies. Example: "aaa" with query "aa" and replacement
                    // "b" gives idx 0 only and yields "ba".
                    int shift = 0;
                    for (int idx = lowerText.indexOf(lowerQuery); idx >= 0; idx = lowerText.indexOf(lowerQuery, idx + query.length())) {
                        // Example: "a.b.c" with query "." and replacement "--". idx 1 writes at 1
                        // and shift becomes 1. The next idx is 3 and writes at 4, which gives
                        // "a--b--c".
                        result.replace(idx + shift, idx + shift + query.length(), replacement);
                        shift += replacement.length() - query.length();
                    }
                    e.undoStack.push(new UndoState(text, e.editor.getSelectionStart()));
                    if (e.undoStack.size() > 50) e.undoStack.pollLast();
                    e.redoStack.clear();
                    e.ignoreTextChange = true;
                    e.editor.setText(result.toString());
                    e.ignoreTextChange = false;
                    e.resetSnapshotState();
                    e.updateUndoRedoButtons();
                    e.findAll(e.findQuery, false);
                    android.widget.Toast.makeText(e, "已替换 " + count + " 处", android.widget.Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 6: {
                // Flips the log panel through the activity's setter, based on its current
                // logsVisible flag.
                e.setLogsVisible(!e.logsVisible);
                break;
            }
            case 7: {
                e.imagePanelVisible = !e.imagePanelVisible;
                // Images are reloaded each time the panel opens, before it becomes visible.
                if (e.imagePanelVisible) e.loadImages();
                e.imagePanel.setVisibility(e.imagePanelVisible ? View.VISIBLE : View.GONE);
                break;
            }
            case 8: {
                // Opens a system chooser for openable images; the picked result goes to the
                // activity's imageImportLauncher callback.
                android.content.Intent picker = new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT);
                picker.setType("image/*");
                picker.addCategory(android.content.Intent.CATEGORY_OPENABLE);
                e.imageImportLauncher.launch(android.content.Intent.createChooser(picker, "选择模板图片"));
                break;
            }
            case 9: {
                e.imagePanelVisible = false;
                e.imagePanel.setVisibility(View.GONE);
                break;
            }
            case 10: {
                // Clears the stored entries as well as the visible text, then resets the unread
                // count to zero before refreshing the badge.
                AppLogger.getInstance().clearEntries();
                e.logText.setText("");
                e.unreadLogCount = 0;
                e.refreshLogBadge();
                break;
            }
            case 11: {
                e.undo();
                break;
            }
            case 12: {
                e.redo();
                break;
            }
            case 13: {
                // The script is saved before either branch runs, so it is saved even when running
                // waits for capture permission.
                e.saveScript();
                // Requests MediaProjection consent only when the text contains screen calls and no
                // projection is held yet. runAfterCaptureGrant is set before the consent intent is
                // launched.
                if (ScreenCapturer.containsScreenCall(e.editor.getText().toString()) && ScreenCapturer.getInstance(e).projection == null) {
                    e.runAfterCaptureGrant = true;
                    android.widget.Toast.makeText(e, "该脚本需要屏幕截图权限", android.widget.Toast.LENGTH_SHORT).show();
                    android.media.projection.MediaProjectionManager mpm =
                            (android.media.projection.MediaProjectionManager) e.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    e.captureGrantLauncher.launch(mpm.createScreenCaptureIntent());
                } else {
                    e.runScript();
                }
                break;
            }
            case 14: {
                // Prefills the current name with the cursor at its end; on confirm,
                // DialogClickListener action 1 receives this EditText.
                EditText input = new EditText(e);
                input.setText(e.scriptName); input.setTextColor(0xFF212121); input.setHint("脚本名称");
                input.setHintTextColor(0xFF999999); input.setSelection(input.getText().length());
                int pad = (int)(16 * e.getResources().getDisplayMetrics().density);
                input.setPadding(pad, pad, pad, pad); input.setBackground(null);
                com.google.android.material.dialog.MaterialAlertDialogBuilder db = new com.google.android.material.dialog.MaterialAlertDialogBuilder(e); db.setTitle("重命名"); db.setView(input);
                db.setPositiveButton("确定", new DialogClickListener(e, 1, input)); db.setNegativeButton("取消", null); db.show();
                break;
            }
            default: {
                // A tap while the popup is showing closes it instead of building another.
                if (e.symbolPopup != null && e.symbolPopup.isShowing()) {
                    e.symbolPopup.dismiss();
                    break;
                }
                if (android.os.SystemClock.uptimeMillis() - e.symbolPopupDismissTime < 300) return; // debounce quick repeated taps
                // Without a symbol bar there is nothing to anchor or size the popup against.
                if (e.symbolBar == null) break;
                float density = e.getResources().getDisplayMetrics().density;
                int screenWidth = e.getResources().getDisplayMetrics().widthPixels;
                int pad = (int)(8 * density);
                int cellMargin = (int)(3 * density);
                // Five gaps separate six columns.
                int totalMargins = cellMargin * 5;
                int bigCols = 6;
                // Uses the bar width, raised to at least 300dp and capped at the screen width
                // minus 16dp. Example at density 2 with a 1080 px screen and a 500 px bar:
                // max(500, 600) = 600, then min(1048, 600) = 600.
                int panelWidth = Math.min(screenWidth - (int)(16*density), Math.max(e.symbolBar.getWidth(), (int)(300*density)));
                // Key width: 80% of a 6-column cell
                int keyWidth = Math.round(((panelWidth - pad*2 - totalMargins) / bigCols) * 0.8f);
                // The popup is sized from the shrunken keys, so it is narrower than panelWidth.
                // Continuing the example: (600-32-30)/6 = 89 by integer division, times 0.8 rounds
                // to 71, so the popup is 71*6+30+32 = 488.
                int popupWidth = keyWidth * bigCols + totalMargins + pad * 2;
                LinearLayout panel = new LinearLayout(e);
                panel.setOrientation(LinearLayout.VERTICAL);
                panel.setPadding(pad, (int)(6 * density), pad, pad);
                GradientDrawable panelBg = new GradientDrawable();
                panelBg.setColor(0xFF252526); panelBg.setCornerRadius(10 * density);
                panel.setBackground(panelBg);
                // Shows groups 0 to 3. Element 0 of each group is its label and the rest are key
                // symbols.
                for (int g = 0; g < 4; g++) {
                    String[] group = EditorActivity.SYMBOL_GROUPS[g];
                    // Group label
                    TextView labelView = new TextView(e);
                    labelView.setText(group[0]);
                    labelView.setTextColor(0xFF6A6A7A);
                    labelView.setTextSize(10); labelView.setTypeface(Typeface.DEFAULT_BOLD);
                    LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    labelLp.topMargin = (int)(4 * density); labelLp.bottomMargin = (int)(2 * density);
                    panel.addView(labelView, labelLp);
                    // Symbol grid: 6 columns
                    GridLayout grid = new GridLayout(e);
                    grid.setColumnCount(bigCols);
                    int lastKey = group.length - 1;
                    for (int i = 1; i < group.length; i++) {
                        String symbol = group[i];
                        // Look up inserted text from catalog
                        String inserted = null;
                        // Scans the first 30 catalog entries for the symbol. If none matches,
                        // inserted stays null and createSymbolChip receives null.
                        for (int c = 0; c < 30; c++) {
                            String[] catEntry = EditorActivity.SYMBOL_CATALOG[c];
                            if (symbol.equals(catEntry[0])) { inserted = catEntry[1]; break; }
                        }
                        View symbolView = e.createSymbolChip(symbol, inserted, density, 4);
                        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                        lp.width = keyWidth; lp.height = GridLayout.LayoutParams.WRAP_CONTENT;
                        // Only the final key in the group drops its right margin; every key keeps
                        // a bottom margin.
                        lp.setMargins(0, 0, i == lastKey ? 0 : cellMargin, cellMargin);
                        symbolView.setLayoutParams(lp);
                        grid.addView(symbolView);
                    }
                    panel.addView(grid, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                ScrollView scroll = new ScrollView(e);
                scroll.setVerticalScrollBarEnabled(false); scroll.addView(panel);
                // FrameLayout params are used because ScrollView is a FrameLayout.
                panel.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Position above the symbol bar
                int[] barLoc = new int[2]; e.symbolBar.getLocationInWindow(barLoc);
                int marginV = (int)(4 * density);
                // Height limit: half the screen or the space above the bar, but at least 100dp.
                int avail = barLoc[1] - marginV;
                int maxH = (int)(Math.min(e.getResources().getDisplayMetrics().heightPixels * 0.5f, avail));
                // Example: bar top at y 1800, density 2, 2400 px screen. avail is 1792, maxH is
                // min(1200, 1792) = 1200, and popupH is max(200, 1200) = 1200.
                int popupH = Math.max((int)(100 * density), maxH);
                scroll.measure(
                    View.MeasureSpec.makeMeasureSpec(popupWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(popupH, View.MeasureSpec.AT_MOST));
                // AT_MOST lets a short panel produce a shorter popup, while a tall one is capped
                // and scrolls.
                popupH = scroll.getMeasuredHeight();
                e.symbolPopup = new PopupWindow(scroll, popupWidth, popupH);
                // Not focusable, so it does not take focus from the editor. Outside touches can
                // dismiss it because a background drawable is set.
                e.symbolPopup.setFocusable(false); e.symbolPopup.setOutsideTouchable(true);
                e.symbolPopup.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
                e.symbolPopup.setElevation(e.dpToPx(8));
                e.symbolPopup.setOnDismissListener(new EditorDismissListener(e));
                // Marks the more-symbols key green when the popup is created.
                if (e.moreSymbolsButton != null) e.moreSymbolsButton.setTextColor(0xFF4CAF50);
                // Right-aligned with the symbol bar, kept at least marginV from the left edge.
                int moreX = barLoc[0] + e.symbolBar.getWidth() - marginV - popupWidth;
                if (moreX < marginV) moreX = marginV;
                // xOff is measured from the bar's left edge. With the 488 px popup and a 1000 px
                // bar at x 40: moreX = 40+1000-8-488 = 544, so xOff is 504.
                int xOff = moreX - barLoc[0];
                // showAsDropDown starts below the bar, so this lifts the popup until its bottom
                // sits 4dp above the bar's top.
                int yOff = -(marginV + e.symbolBar.getHeight() + popupH);
                e.symbolPopup.showAsDropDown(e.symbolBar, xOff, yOff);
                break;
            }
        }
    }
}
