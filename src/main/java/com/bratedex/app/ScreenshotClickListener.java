/*
 * Handles clicks for several controls of ScreenshotAnalyzerActivity, with action choosing the
 * behaviour. 0 asks before clearing the recorded steps, and 1 starts script generation for members
 * only. 2 toggles the actions panel, 3 to 7 select modes 0 to 4, and any other value opens the
 * image picker. The confirm buttons pass the work to ScreenshotActionListener, with code 1 for
 * clearing and 0 for cropping.
 */
package com.bratedex.app;

import android.view.View;
import android.widget.Toast;

import app.core.PaywallDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class ScreenshotClickListener implements View.OnClickListener {

    public final int action;
    public final ScreenshotAnalyzerActivity activity;

    public ScreenshotClickListener(ScreenshotAnalyzerActivity act, int action) {
        this.action = action;
        this.activity = act;
    }

    @Override
    public void onClick(View view) {
        switch (this.action) {
            case 0: {
            MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(activity);
            b.setTitle("清空操作");
            b.setMessage("确定清空所有已记录的操作？");
            b.setPositiveButton("清空", new ScreenshotActionListener(activity, 1));
            b.setNegativeButton("取消", null);
            b.show();
        break;
            }
            case 1:
            // Non-members see only the feature gate; nothing else runs.
            if (!MembershipManager.getInstance(activity).isMember()) {
            	PaywallDialog.showFeatureGate(activity, "脚本生成器");
            	return;
            }
        // A duration of 0 is Toast.LENGTH_SHORT.
        if (activity.actions.isEmpty()) { Toast.makeText(activity, "没有记录任何操作", 0).show(); return; }
        boolean hasCrop = false;
        // Any step of type 2 sends the user to the crop confirmation instead of straight to the
        // generate dialog.
        for (Object item : activity.actions) { if (((ActionStep) item).type == 2) { hasCrop = true; break; } }
        if (hasCrop) {
            // The size shown comes from the first recorded step, whatever its type, as the
            // differences of its corner coordinates.
            ActionStep first = activity.actions.get(0);
            int cw = first.x2 - first.x1;
            int ch = first.y2 - first.y1;
            MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(activity);
            b.setTitle("裁剪图片");
            b.setMessage("将从截图中裁剪 " + cw + "×" + ch + " 区域并保存为模板图片。\n\n确定裁剪？");
            b.setPositiveButton("确定裁剪", new ScreenshotActionListener(activity, 0));
            b.setNegativeButton("取消", null);
            b.show();
        } else {
            activity.showGenerateDialog();
        }
        break;
            // Flips the flag and then redraws the panel to match it.
            case 2: activity.panelExpanded = !activity.panelExpanded;
        activity.updateActionsPanel(); break;
            case 3: activity.selectMode(0);
        break;
            case 4: activity.selectMode(1);
        break;
            case 5: activity.selectMode(2);
        break;
            case 6: activity.selectMode(3);
        break;
            case 7: activity.selectMode(4);
        break;
            default: activity.showImagePicker();
        break;
        }
    }
}
