package app.core;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.dialog.AlertDialogBuilder;
import app.ui.AlertDialogHandle;
import app.vision.proto.FrameInput;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.o5_2;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.ra;
import com.bratedex.app.DialogClickListener;
import com.bratedex.app.FileActionListener;
import com.bratedex.app.R;
import com.bratedex.app.UpdateHelper;

import java.nio.ByteBuffer;

/**
 * 自定义付费墙弹窗
 */
public abstract class PaywallDialog {
    /**
     * The feature name is wrapped in corner brackets in the title, and the description is fixed
     * text.
     */
    public static void showFeatureGate(Activity activity, String feature) {
        showPaywall(activity, "「" + feature + "」是会员功能", "开通会员后即可使用该功能，同时解锁以下权益：");
    }

    public static void showPaywall(Activity activity, String title, String desc) {
        // Nothing is shown without an activity or while it is finishing, so no dialog gets
        // attached to a closing window.
        if (activity == null || activity.isFinishing()) return;

        // The view is inflated with no parent because the builder takes it as the whole dialog
        // content.
        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_paywall, null, false);
        ((TextView) v.findViewById(R.id.tv_pw_title)).setText(title);
        ((TextView) v.findViewById(R.id.tv_pw_desc)).setText(desc);
        ((TextView) v.findViewById(R.id.tv_pw_run_limit)).setText(
                "每日运行不限次数（免费 " + UpdateHelper.getFreeDailyRuns(activity) + " 次）");

        AlertDialogBuilder b = new AlertDialogBuilder(activity);
        b.setView(v);
        final AlertDialogHandle dialog = b.create();

        v.findViewById(R.id.btn_pw_buy).setOnClickListener(
                new FileActionListener(dialog, 12, activity));
        v.findViewById(R.id.btn_pw_later).setOnClickListener(
                new DialogClickListener(dialog, 1));

        // The window is adjusted only after show(), so the dialog's own sizing at show time does
        // not override these settings.
        dialog.show();
        if (dialog.getWindow() != null) {
            // A transparent window background lets the inflated layout's own background show
            // instead of the default frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            float density = activity.getResources().getDisplayMetrics().density;
            int maxW = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9f);
            int prefW = (int) (400f * density);
            // The width is the smaller of 90% of the screen and 400dp. For example, on a 1080px
            // screen at density 3 that is min(972, 1200) = 972px.
            maxW = Math.min(maxW, prefW);
            dialog.getWindow().setLayout(maxW, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * The buffer must be array-backed. Its whole backing array is shared as is, ignoring position
     * and limit. frame.d values 1, 2 and 3 map to rotation 4, 3 and 2; any other value keeps 1.
     */
    public static FrameInput toResult(ByteBuffer buffer, ra frame) {
        byte[] bytes = buffer.array();
        int r = 1;

        switch (frame.d) {
            case 1:
                r = 4;
                break;
            case 2:
                r = 3;
                break;
            case 3:
                r = 2;
                break;
        }

        o5_2 size = new o5_2(frame.b, frame.c);
        // The 1000L literal forces long arithmetic, so a large e cannot overflow int; for example,
        // e = 5 gives 5000.
        long ms = frame.e * 1000L;

        FrameInput result = new FrameInput();
        result.bytes = bytes;
        result.timestampMs = ms;
        result.size = size;
        result.format = 2;
        result.rotation = r;
        return result;
    }
}
