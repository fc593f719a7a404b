/*
 * Handles both the back button and the login or register button of LoginActivity: mode 0 finishes
 * the activity, and any other mode checks the form and sends an asynchronous request. The checks
 * cover the account, the password length, the agreement checkbox and, in register mode, the
 * confirmation field, and stop at the first failure with a toast. When all pass, the button is
 * disabled and relabelled, and a LoginRequest holding the earlier label is handed, with the
 * AccountManager, to a LoginCallback that receives the API response.
 */
package com.bratedex.app;

import android.view.View;
import android.widget.Toast;

import com.google.gson.JsonObject;

/** LoginActivity 内部按钮点击监听器（backButton / loginButton 共享同一类） */
public final class LoginClickListener implements View.OnClickListener
{
    public final int mode;
    public final LoginActivity activity;

    public LoginClickListener(LoginActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override
    public void onClick(View v)
    {
        switch (this.mode)
        {
        case 0:
        {
            this.activity.finish();
            break;
        }
        default:
        {
            LoginActivity a = this.activity;
            String account = a.accountInput.getText().toString().trim();
            if (account.length() < 3 || account.length() > 64 || (account.contains("@") ? !account.matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$") : !account.matches("[A-Za-z0-9_]+")))
            {
                Toast.makeText(a, "账号需为 3~64 位英文字母或数字（可含下划线），或有效的邮箱地址", Toast.LENGTH_LONG).show();
            }
            else
            {
                // The password is not trimmed, so spaces count toward the 6 to 32 length range.
                String password = a.passwordInput.getText().toString();
                if (password.length() < 6) { Toast.makeText(a, "密码至少 6 位", Toast.LENGTH_SHORT).show(); }
                else if (password.length() > 32) { Toast.makeText(a, "密码最多 32 位", Toast.LENGTH_SHORT).show(); }
                else if (!a.agreeCheckBox.isChecked()) { Toast.makeText(a, "请先阅读并同意用户协议与隐私政策", Toast.LENGTH_SHORT).show(); }
                else if (a.isRegisterMode && !password.equals(a.confirmInput.getText().toString())) { Toast.makeText(a, "两次输入的密码不一致", Toast.LENGTH_SHORT).show(); }
                else
                {
                    boolean isRegister = a.isRegisterMode;
                    String originalLabel = a.loginButton.getText().toString();
                    // Disabling blocks repeat submits; only the label read before this change is
                    // kept, inside LoginRequest.
                    a.loginButton.setEnabled(false);
                    a.loginButton.setText(isRegister ? "创建中…" : "登录中…");
                    LoginRequest cb = new LoginRequest(a, originalLabel, isRegister, account, password);
                    AccountManager manager = AccountManager.getInstance(a);
                    if (isRegister)
                    {
                        JsonObject body = new JsonObject();
                        body.addProperty("account", account);
                        body.addProperty("password", password);
                        // Register and login send the same body and callback type; only the
                        // endpoint path differs.
                        ApiClient.requestAsync("POST", "/api/register", body, null, new LoginCallback(manager, cb, account));
                    }
                    else
                    {
                        JsonObject body = new JsonObject();
                        body.addProperty("account", account);
                        body.addProperty("password", password);
                        ApiClient.requestAsync("POST", "/api/login", body, null, new LoginCallback(manager, cb, account));
                    }
                }
            }
            break;
        }
        }
    }
}
