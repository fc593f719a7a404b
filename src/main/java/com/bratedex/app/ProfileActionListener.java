/*
 * Routes profile-screen clicks by actionId: login, logout confirmation, copying the account phone,
 * closing, customer service, the two legal documents, and membership. Actions that need an account
 * send logged-out users to LoginActivity instead. The confirmed logout goes to
 * MultiActionClickListener 4, and a customer-service link with nothing cached is left to
 * MultiCallbackHandler 8.
 */
package com.bratedex.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

public final class ProfileActionListener implements View.OnClickListener {
    public final int actionId; public final ProfileActivity profile;
    public ProfileActionListener(ProfileActivity profile, int actionId) { this.actionId = actionId; this.profile = profile; }
    @Override public final void onClick(View v) {
        ProfileActivity a = profile;
        switch (actionId) {
            case 0: {
                // Does nothing when the user is already logged in.
                if (!AccountManager.getInstance(a).isLoggedIn()) a.startActivity(new Intent(a, com.bratedex.app.LoginActivity.class));
                break;
            }
            case 1: {
                com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(a);
                builder.setTitle("退出登录"); builder.setMessage("确认是否退出登录？");
                builder.setNegativeButton("取消", null);
                builder.setPositiveButton("退出", new MultiActionClickListener(4, a));
                androidx.appcompat.app.AlertDialog dlg = builder.create();
                dlg.setOnShowListener(new ProfileDialogShowListener(dlg));
                dlg.show();
                break;
            }
            case 2: {
                AccountManager account = AccountManager.getInstance(a);
                if (!account.isLoggedIn()) {
                    a.startActivity(new Intent(a, com.bratedex.app.LoginActivity.class));
                } else {
                    android.content.ClipboardManager cm = (android.content.ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies only when both the clipboard service and a phone are present;
                    // otherwise the tap has no visible effect.
                    if (cm != null && account.getPhone() != null) { cm.setPrimaryClip(android.content.ClipData.newPlainText("account", account.getPhone())); Toast.makeText(a, "账号已复制", Toast.LENGTH_SHORT).show(); }
                }
                break;
            }
            case 3: {
                a.finish();
                break;
            }
            case 4: {
                // Settings cache first, otherwise fetch /api/config.
                String url = a.getApplicationContext().getSharedPreferences("bratedex_settings", Context.MODE_PRIVATE)
                        .getString("remote_customer_service_url", "");
                // Missing, empty or whitespace-only values fall through to the fetch branch; a
                // stored value is opened with ACTION_VIEW.
                if (url != null && !url.trim().isEmpty()) {
                    try {
                        a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception ex) {
                        Toast.makeText(a, "没有可用的浏览器", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(a, "正在获取客服入口…", Toast.LENGTH_SHORT).show();
                    // This click opens nothing itself; the response goes to MultiCallbackHandler 8.
                    ApiClient.requestAsync("GET", "/api/config", null, null, new MultiCallbackHandler(8, a));
                }
                break;
            }
            case 5: {
                Intent agreementIntent = new Intent(a, LegalActivity.class);
                // LegalActivity reads the doc extra. This case and case 6 differ only in its
                // value.
                agreementIntent.putExtra("doc", "agreement");
                a.startActivity(agreementIntent);
                break;
            }
            case 6: {
                Intent privacyIntent = new Intent(a, LegalActivity.class);
                privacyIntent.putExtra("doc", "privacy");
                a.startActivity(privacyIntent);
                break;
            }
            // Case 7 and any unknown id both lead to membership, going through login first when
            // logged out.
            case 7:
            default: {
                if (!AccountManager.getInstance(a).isLoggedIn()) {
                    a.startActivity(new Intent(a, com.bratedex.app.LoginActivity.class));
                } else {
                    a.startActivity(new Intent(a, com.bratedex.app.MembershipActivity.class));
                }
                break;
            }
        }
    }
}
