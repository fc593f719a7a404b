/*
 * Turns the result of an asynchronous API call into UI and state updates, with the stored mode
 * choosing both the handler and how target and payload are cast. In mode 0, which
 * DialogConfirmClickListener creates for the redeem request, an error re-enables the OK button and
 * shows the message. A successful mode 0 result applies the returned membership, closes the redeem
 * dialog, refreshes the plan UI and shows a success dialog. Every other mode saves the response
 * through UpdateHelper.saveRemoteConfig only when there is no error, then runs the optional
 * Runnable either way.
 */
package com.bratedex.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;

/**
 * The mode decides the casts: 0 needs an AccountManager target and d.RedeemRequest payload; any other mode
 * needs a Context target and a Runnable payload, which may be null.
 */
public final class ApiResponseCallback implements ResultCallback {
    public final int mode;
    public final Object target;
    public final Object payload;

    public ApiResponseCallback(Object target, int mode, Object payload) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void onResult(JsonObject data, String error) {
        switch (mode) {
            case 0: {
                AccountManager manager = (AccountManager) target;
                d.RedeemRequest holder = (d.RedeemRequest) payload;
                // A non-null error means the call failed: the button that was disabled on submit
                // is turned back on so the user can retry, and the redeem dialog stays open.
                if (error != null) {
                    ((View) holder.dialogView).findViewById(R.id.btn_redeem_ok).setEnabled(true);
                    Toast.makeText((MembershipActivity) holder.activity, error, Toast.LENGTH_LONG).show();
                    break;
                }
                // 取响应里的 membership 对象，缺失或不是对象时为 null
                JsonObject membership = null;
                // Both checks guard the cast: a missing key, or a value that is not an object such
                // as a string, leaves membership null, and that null is still passed to
                // applyMembership.
                if (data != null && data.has("membership")
                        && data.get("membership") instanceof JsonObject) {
                    membership = (JsonObject) data.get("membership");
                }
                MembershipManager.getInstance(manager.context).applyMembership(membership);
                AccountManager.getStringOrEmpty(membership, "plan");
                AccountManager.normalizeExpireAt(membership);
                ((View) holder.dialogView).findViewById(R.id.btn_redeem_ok).setEnabled(true);
                ((androidx.appcompat.app.AlertDialog) holder.dialog).dismiss();
                MembershipActivity activity = (MembershipActivity) holder.activity;
                // The plan UI is refreshed only after applyMembership, so it reads the updated
                // state.
                activity.refreshPlanUi();

                // 兑换成功提示框
                MembershipManager store = MembershipManager.getInstance(activity);
                View view = activity.getLayoutInflater().inflate(R.layout.dialog_member_success, null, false);
                TextView detail = (TextView) view.findViewById(R.id.tv_success_detail);
                // The label follows the plan read back from MembershipManager after
                // applyMembership, not the raw response: plan 2 shows the permanent label and any
                // other value shows the monthly one.
                if (store.getPlan() == 2) {
                    detail.setText("永久会员");
                } else {
                    detail.setText("月度会员");
                }
                Dialog successDialog = new Dialog(activity);
                successDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                successDialog.setContentView(view);
                successDialog.setCanceledOnTouchOutside(true);
                successDialog.show();
                // The window is adjusted after show(). Its width is the smaller of 82% of the
                // screen width and 340 dp; for example 1080 px at density 3 gives min(885, 1020) =
                // 885 px.
                if (successDialog.getWindow() != null) {
                    successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    float density = activity.getResources().getDisplayMetrics().density;
                    int width = Math.min((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.82F),
                            (int) (density * 340.0F));
                    successDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                view.findViewById(R.id.btn_success_ok)
                        .setOnClickListener(new ClickListener(activity, 11, successDialog));
                break;
            }
            default: {
                Context context = (Context) target;
                Runnable cb = (Runnable) payload;
                if (error == null) {
                    UpdateHelper.saveRemoteConfig(context, data);
                }
                // cb runs after errors too, so the caller learns that the request finished either
                // way.
                if (cb != null) {
                    cb.run();
                }
                break;
            }
        }
    }
}
