/*
 * Builds and shows a membership paywall dialog from a custom layout. showFeatureGate turns a
 * feature name into a title and fixed description for showPaywall. showPaywall fills the text
 * views, including the free daily run count from UpdateHelper, and hands the dialog to both button
 * listeners. It then shows the dialog and sizes its window.
 */
package app.core;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.bratedex.app.ClickListener;
import com.bratedex.app.DialogButtonClickListener;
import com.bratedex.app.R;
import com.bratedex.app.UpdateHelper;

/**
 * 自定义付费墙弹窗
 */
public abstract class PaywallDialog {
    public static void showFeatureGate(Activity activity, String feature) {
        showPaywall(activity, "「" + feature + "」是会员功能", "开通会员后即可使用该功能，同时解锁以下权益：");
    }

    public static void showPaywall(Activity activity, String title, String desc) {
        // A null or finishing activity returns early with nothing shown.
        if (activity == null || activity.isFinishing()) return;

        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_paywall, null, false);
        ((TextView) v.findViewById(R.id.tv_pw_title)).setText(title);
        ((TextView) v.findViewById(R.id.tv_pw_desc)).setText(desc);
        ((TextView) v.findViewById(R.id.tv_pw_run_limit)).setText(
                "每日运行不限次数（免费 " + UpdateHelper.getFreeDailyRuns(activity) + " 次）");

        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(activity);
        b.setView(v);
        final AlertDialog dialog = b.create();

        v.findViewById(R.id.btn_pw_buy).setOnClickListener(
                new ClickListener(dialog, 12, activity));
        v.findViewById(R.id.btn_pw_later).setOnClickListener(
                new DialogButtonClickListener(dialog, 1));

        // Background and size are applied after show(), because the dialog's own window setup
        // during show would otherwise replace them.
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            float density = activity.getResources().getDisplayMetrics().density;
            // Width is 90% of the screen, capped at 400dp. For example, 1080px at density 2.75
            // gives min(972, 1100) = 972px.
            int maxW = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9f);
            int prefW = (int) (400f * density);
            maxW = Math.min(maxW, prefW);
            dialog.getWindow().setLayout(maxW, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
