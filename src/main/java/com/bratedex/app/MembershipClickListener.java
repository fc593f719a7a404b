/*
 * Dispatches clicks on a membership screen by kind. Kinds 0 and 1 pick the lifetime or the monthly
 * plan, kind 2 opens the redeem-code dialog for the picked plan, and any other kind opens the
 * shop. The dialog wires its own shop button back to this class with kind 3, so the shop path is
 * reached both from the screen and from inside the dialog. The shop link is read from saved
 * settings; when it is missing, a config request is started instead.
 */
package com.bratedex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public final class MembershipClickListener implements View.OnClickListener {

    public final int kind;  // 0=select lifetime, 1=select month, 2=redeem dialog, otherwise open shop
    public final MembershipActivity activity;

    public MembershipClickListener(MembershipActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MembershipActivity a = activity;
        switch (kind) {
            case 0:  // cardLifetime
                // The choice is only a flag on the activity, so updateRadioSelection is called
                // after each change to make the display follow it.
                a.lifetimeSelected = true;
                a.updateRadioSelection();
                break;
            case 1:  // cardMonth
                a.lifetimeSelected = false;
                a.updateRadioSelection();
                break;
            case 2: {  // redeem dialog
                boolean isLifetime = a.lifetimeSelected;
                if (!a.requireLogin()) return;
                // Check if already lifetime — show toast and stop here
                if (isLifetime && MembershipManager.getInstance(a).getPlan() == 2) {
                    // Plan 2 is the value treated here as lifetime. Only a lifetime selection is
                    // stopped, so a lifetime member who picks monthly still gets the dialog.
                    Toast.makeText(a, "你已是永久会员", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!a.requireLogin()) return;
                View dialogView = a.getLayoutInflater().inflate(R.layout.dialog_redeem, null, false);
                EditText et = dialogView.findViewById(R.id.et_redeem_input);
                com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(a);
                builder.setView(dialogView);
                final androidx.appcompat.app.AlertDialog dialog = builder.create();
                // 跳转店铺按钮
                dialogView.findViewById(R.id.btn_redeem_shop).setOnClickListener(new MembershipClickListener(a, 3));
                dialogView.findViewById(R.id.btn_redeem_cancel).setOnClickListener(new DialogButtonClickListener(dialog, 0));
                dialogView.findViewById(R.id.btn_redeem_ok).setOnClickListener(new DialogConfirmClickListener(a, et, dialogView, dialog, 4));
                dialog.setOnDismissListener(d -> {
                    // The keyboard opened for the code goes away with the dialog.
                    android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                });
                dialog.show();
                // Window changes are made after show() so that the dialog's own window setup does
                // not override them. The width is 90% of the screen, capped at 400 dp: a 1080 px
                // screen at density 3 gives min(972, 1200) = 972 px.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
                    float dp = a.getResources().getDisplayMetrics().density;
                    int dialogW = Math.min((int) (a.getResources().getDisplayMetrics().widthPixels * 0.9f), (int) (400 * dp));
                    dialog.getWindow().setLayout(dialogW, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
                    // Keeps the keyboard visible for typing the code.
                    dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
                // Auto focus on input
                et.postDelayed(new UiTaskRunnable(a, 12, et), 200);
                break;
            }
            default: {  // btnRedeemShop / btnBuy
                SharedPreferences prefs = a.getApplicationContext()
                        .getSharedPreferences("bratedex_settings", Context.MODE_PRIVATE);
                // A saved URL that is empty or only whitespace counts as missing.
                String url = prefs.getString("remote_shop_url", "");
                if (url != null && !url.trim().isEmpty()) {
                    a.openUrl(url);
                } else {
                    Toast.makeText(a, "正在获取店铺链接…", Toast.LENGTH_SHORT).show();
                    // Without a link, this click only shows a toast and starts the config request;
                    // no URL is opened here.
                    ApiClient.requestAsync("GET", "/api/config", null, null, new MultiCallbackHandler(4, a));
                }
                break;
            }
        }
    }
}
