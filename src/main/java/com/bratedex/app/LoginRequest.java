package com.bratedex.app;

import android.widget.Toast;

/**
 * A sign-in or registration sent from LoginActivity (LoginClickListener), kept for its answer
 * (LoginCallback): the button's label to restore, the mode, and the account and password to save.
 */
public final class LoginRequest {
    public final LoginActivity activity;
    public final String originalLabel;
    public final boolean isRegister;
    public final String account;
    public final String password;

    public LoginRequest(LoginActivity activity, String originalLabel, boolean isRegister, String account, String password) {
        this.activity = activity;
        this.originalLabel = originalLabel;
        this.isRegister = isRegister;
        this.account = account;
        this.password = password;
    }

    /** The request failed: the button comes back and the server's (or the network's) message is shown. */
    public void fail(String error) {
        activity.loginButton.setEnabled(true);
        activity.loginButton.setText(originalLabel);
        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
    }
}
