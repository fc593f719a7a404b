/*
 * Handles the server reply to a login or registration. An error or a missing token is reported
 * through LoginRequest.fail. Otherwise it stores the phone and token, passes the reply's
 * membership object to MembershipManager, restores the login button, and keeps the account name
 * while dropping any saved password. It then opens the profile screen. The three untyped fields
 * are cast to AccountManager, LoginRequest and String when a result arrives, so other types would
 * fail with a ClassCastException at that point.
 */
package com.bratedex.app;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.JsonObject;


public final class LoginCallback implements ResultCallback {
    public final Object owner;
    public final Object listener;
    public final Object account;

    public LoginCallback(Object owner, Object listener, Object account) {
        this.owner = owner;
        this.listener = listener;
        this.account = account;
    }

    @Override
    public final void onResult(JsonObject scriptRecord, String error) {
        AccountManager accountManager = (AccountManager) owner;
        LoginRequest loginRequest = (LoginRequest) listener;
        String phone = (String) account;
        // An error returns before anything is written to preferences.
        if (error != null) {
            loginRequest.fail(error);
            return;
        }
        String tk = AccountManager.getStringOrEmpty(scriptRecord, "token");
        if (TextUtils.isEmpty(tk)) {
            loginRequest.fail("服务端返回异常，请稍后重试");
            return;
        }
        // The phone and token are written before applyMembership runs, and applyMembership reads
        // the phone through AccountManager to build and scope its payload.
        accountManager.prefs.edit().putString("account_phone", phone).putString("account_token", tk).apply();
        // Membership stays null unless the reply holds a JSON object under "membership". In that
        // case applyMembership reads empty fields, finds no signature and stores the free plan.
        JsonObject membership = null;
        if (scriptRecord != null) {
            JsonObject members = scriptRecord;
            if (members.has("membership")) {
                com.google.gson.JsonElement jsonElement = scriptRecord.get("membership");
                jsonElement.getClass();
                if (jsonElement instanceof JsonObject) {
                    membership = (JsonObject) members.get("membership");
                }
            }
        }
        MembershipManager.getInstance(accountManager.context).applyMembership(membership);
        AccountManager.getStringOrEmpty(membership, "plan");
        AccountManager.normalizeExpireAt(membership);
        LoginActivity loginActivity = loginRequest.activity;
        loginActivity.loginButton.setEnabled(true);
        loginActivity.loginButton.setText(loginRequest.originalLabel);
        Toast.makeText(loginActivity, loginRequest.isRegister ? "账号已创建" : "登录成功", Toast.LENGTH_SHORT).show();
        String savedAccount = loginRequest.account;
        // Only the account name is remembered, and any stored password is removed.
        loginActivity.getSharedPreferences("bratedex_settings", Context.MODE_PRIVATE).edit()
                .putString("login_saved_account", savedAccount)
                .remove("login_saved_password")
                .apply();
        Intent intent = new Intent(loginActivity, ProfileActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing ProfileActivity and drops the activities
        // above it instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        loginActivity.startActivity(intent);
        loginActivity.finish();
    }
}
