package com.bratedex.app;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LoginCallback implements ResultCallback, k2.c_2, v2.h_2 {
    public final Object owner;
    public final Object listener;
    public final Object account;

    public LoginCallback(Object owner, Object listener, Object account) {
        this.owner = owner;
        this.listener = listener;
        this.account = account;
    }

    @Override
    public final void c(Exception e) {
        ((AtomicBoolean) owner).set(true);
        Bitmap bitmap = (Bitmap) listener;
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        ((CountDownLatch) account).countDown();
    }

    @Override
    public final void onResult(v3.r_2 scriptRecord, String str) {
        AccountManager accountManager = (AccountManager) owner;
        androidx.emoji2.text.t_2 loginRequest = (androidx.emoji2.text.t_2) listener;
        String phone = (String) account;
        accountManager.getClass();
        if (str != null) {
            loginRequest.c(str);
            return;
        }
        String tk = AccountManager.getStringOrEmpty(scriptRecord, "token");
        if (TextUtils.isEmpty(tk)) {
            loginRequest.c("服务端返回异常，请稍后重试");
            return;
        }
        accountManager.prefs.edit().putString("account_phone", phone).putString("account_token", tk).apply();
        v3.r_2 membership = null;
        if (scriptRecord != null) {
            x3.n_2 members = scriptRecord.a;
            if (members.containsKey("membership")) {
                v3.p_2 jsonElement = scriptRecord.g("membership");
                jsonElement.getClass();
                if (jsonElement instanceof v3.r_2) {
                    membership = (v3.r_2) members.get("membership");
                }
            }
        }
        MembershipManager.getInstance(accountManager.context).applyMembership(membership);
        AccountManager.getStringOrEmpty(membership, "plan");
        AccountManager.normalizeExpireAt(membership);
        LoginActivity loginActivity = (LoginActivity) loginRequest.e;
        loginActivity.loginButton.setEnabled(true);
        loginActivity.loginButton.setText((String) loginRequest.b);
        Toast.makeText(loginActivity, loginRequest.a ? "账号已创建" : "登录成功", Toast.LENGTH_SHORT).show();
        String savedAccount = (String) loginRequest.c;
        String password = (String) loginRequest.d;
        loginActivity.getSharedPreferences("bratedex_settings", 0).edit()
                .putString("login_saved_account", savedAccount)
                .putString("login_saved_password",
                        Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), 2))
                .apply();
        loginActivity.finish();
    }
}
