/*
 * Runs a sign-in and registration screen that switches between the two modes through a radio group
 * and checks the form before handing it to LoginClickListener. It fills the account and password
 * fields from the "bratedex_settings" preferences. The password field has an end eye icon that
 * only shows in sign-in mode. A leftward swipe that starts on that icon toggles whether the
 * password is visible. updateModeUi and setPasswordVisible share the isRegisterMode and
 * passwordVisible flags, and the field lookups in onCreate must run before either is called.
 */
package com.bratedex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import ui.ActivityBase;

import java.nio.charset.StandardCharsets;

public class LoginActivity extends ActivityBase {

    public TextView hintText;
    public MaterialButton loginButton;
    /**
     * Marks that the current gesture has already toggled visibility, so repeated ACTION_MOVE
     * events toggle at most once; it is reset on down, up and cancel.
     */
    public boolean eyeSwipeHandled;
    public EditText accountInput;
    public EditText passwordInput;
    public EditText confirmInput;
    public CheckBox agreeCheckBox;
    /**
     * Starts in sign-in mode; updateModeUi, submit and the touch listener all read it.
     */
    public boolean isRegisterMode = false;
    /**
     * Mirrors the input type that setPasswordVisible last applied; updateModeUi forces it back to
     * false when register mode is shown.
     */
    public boolean passwordVisible = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar_login);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextAppearance(this, R.style.AppToolbar_Title);
        setTitle("登录");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Drawable arrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
        if (arrow != null) {
            Drawable icon = arrow.mutate();
            icon.setTint(0xFF09090B);
            toolbar.setNavigationIcon(icon);
        }
        toolbar.setNavigationOnClickListener(new LoginClickListener(this, 0));

        // ORs the light-status-bar flag into the current flags so other system UI flags set on the
        // decor view are kept.
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility()
                | android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        accountInput = findViewById(R.id.et_account);
        passwordInput = findViewById(R.id.et_password);
        confirmInput = findViewById(R.id.et_password_confirm);
        agreeCheckBox = findViewById(R.id.cb_agree);
        hintText = findViewById(R.id.tv_hint);
        loginButton = findViewById(R.id.btn_login);

        RadioGroup modeGroup = findViewById(R.id.rg_mode);
        modeGroup.setOnCheckedChangeListener(new RegisterModeListener(this));
        // Must come after the findViewById calls above, because updateModeUi dereferences the
        // button, hint, confirm field and password field.
        updateModeUi();

        TextView agreementText = findViewById(R.id.tv_agreement);
        String raw = "我已阅读并同意《用户协议》和《隐私政策》";
        SpannableString spannable = new SpannableString(raw);
        // Offsets 7–13 and 14–20 cover the two bracketed titles, brackets included, in the
        // 20-character sentence; changing the text means recomputing both ranges.
        spannable.setSpan(new LegalLinkSpan(this, "用户协议"), 7, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new LegalLinkSpan(this, "隐私政策"), 14, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementText.setText(spannable);
        // Without LinkMovementMethod the TextView does not forward taps to the clickable spans.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());

        loginButton.setOnClickListener(v -> submit(v));

        // Prefilled values are only applied when non-empty, so a missing key leaves the field as
        // laid out.
        SharedPreferences prefs = getSharedPreferences("bratedex_settings", Context.MODE_PRIVATE);
        String savedAccount = prefs.getString("login_saved_account", "");
        if (!savedAccount.isEmpty()) {
            accountInput.setText(savedAccount);
        }
        String savedPassword = prefs.getString("login_saved_password", "");
        if (!savedPassword.isEmpty()) {
            // The stored password is Base64 (NO_WRAP) of UTF-8 bytes; a value that fails to decode
            // is dropped and the field stays empty.
            try {
                passwordInput.setText(new String(Base64.decode(savedPassword, Base64.NO_WRAP), java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }

        // Turns a short leftward swipe that starts on the eye icon into a visibility toggle, while
        // other touches fall through to the EditText.
        passwordInput.setOnTouchListener(new View.OnTouchListener() {
                float downX;
                float downY;

                @Override
                public boolean onTouch(View v, android.view.MotionEvent event) {
                    // For example, with a slop of 16 px, ACTION_MOVE toggles once the finger is
                    // more than 16 px left of where it went down and has drifted less than 32 px
                    // vertically.
                    int touchSlop = ViewConfiguration.get(LoginActivity.this).getScaledTouchSlop();
                    switch (event.getActionMasked()) {
                        case android.view.MotionEvent.ACTION_DOWN:
                            downX = event.getX();
                            downY = event.getY();
                            eyeSwipeHandled = false;
                            // Returning true only when the down lands on the icon claims the
                            // gesture, so later events reach this listener and the EditText does
                            // not move the cursor there.
                            return isTouchOnEyeIcon(event.getX());
                        case android.view.MotionEvent.ACTION_MOVE:
                            // Toggling needs the icon to be present: in register mode
                            // passwordVisible is false, so this whole condition is false and
                            // nothing toggles.
                            if (!eyeSwipeHandled && (passwordVisible || !isRegisterMode)
                                    && isTouchOnEyeIcon(downX)
                                    && event.getX() - downX < -touchSlop
                                    && Math.abs(event.getY() - downY) < touchSlop * 2) {
                                eyeSwipeHandled = true;
                                setPasswordVisible(!passwordVisible);
                            }
                            return eyeSwipeHandled;
                        case android.view.MotionEvent.ACTION_UP:
                            boolean consumed = eyeSwipeHandled;
                            // Covers a swipe whose move events never crossed the threshold; it
                            // requires twice the slop (32 px in the example above) measured at
                            // release.
                            if (!eyeSwipeHandled && (passwordVisible || !isRegisterMode)
                                    && isTouchOnEyeIcon(downX) && event.getX() - downX < -touchSlop * 2
                                    && Math.abs(event.getY() - downY) < touchSlop * 2) {
                                setPasswordVisible(!passwordVisible);
                                consumed = true;
                            }
                            eyeSwipeHandled = false;
                            return consumed;
                        case android.view.MotionEvent.ACTION_CANCEL:
                            eyeSwipeHandled = false;
                            return false;
                        default:
                            return false;
                    }
                }
            });
    }

    @Override
    public final boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Reapplies every mode-dependent view state from isRegisterMode, so it can be called after any
     * mode change.
     */
    public final void updateModeUi() {
        loginButton.setText(isRegisterMode ? "创建账号" : "登录");
        hintText.setText(isRegisterMode
                ? "密码至少 6 位，创建后自动登录"
                : "使用已注册的账号与密码登录");
        confirmInput.setVisibility(isRegisterMode ? android.view.View.VISIBLE : android.view.View.GONE);
        // This call installs the eye-off icon, so the icon line below must run after it to clear
        // the icon again in register mode.
        if (isRegisterMode && passwordVisible) {
            setPasswordVisible(false);
        }
        passwordInput.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                0,
                isRegisterMode ? 0 : (passwordVisible ? R.drawable.ic_eye_on : R.drawable.ic_eye_off),
                0);
    }

    // The end icon's hit area extends 12 px beyond its bounds on both sides.
    public final boolean isTouchOnEyeIcon(float x) {
        android.graphics.drawable.Drawable end = passwordInput.getCompoundDrawablesRelative()[2];
        if (end == null) {
            return false;
        }
        // Measured from the view's right edge; for example, a width of 600, paddingEnd 24 and a 48
        // px icon give right 576 and left 516, so x in 516–588 hits.
        int right = passwordInput.getWidth() - passwordInput.getPaddingEnd();
        int left = right - end.getBounds().width() - 12;
        return x >= left && x <= right + 12;
    }

    /**
     * setInputType resets the selection and can change the typeface, so the cursor is saved first
     * and restored afterward.
     */
    public final void setPasswordVisible(boolean visible) {
        passwordVisible = visible;
        int cursor = passwordInput.getSelectionEnd();
        passwordInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | (visible ? android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD));
        // Keeps the same font in both states instead of whatever the password variation applies.
        passwordInput.setTypeface(Typeface.DEFAULT);
        if (cursor >= 0) {
            // Clamped to the text length so setSelection never gets an offset past the end.
            passwordInput.setSelection(Math.min(cursor, passwordInput.getText().length()));
        }
        passwordInput.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                visible ? R.drawable.ic_eye_on : R.drawable.ic_eye_off, 0);
    }

    /**
     * Checks run cheapest first and stop at the first failure with a toast; only a form that
     * passes every check reaches the network listener.
     */
    private void submit(View v) {
        String account = accountInput.getText().toString();
        String password = passwordInput.getText().toString();
        // Spaces are stripped only for this emptiness check, so an account of "  " fails while "a
        // b" passes as typed; for example, password "12345" passes here but fails the 6-character
        // rule in register mode.
        if (TextUtils.isEmpty(account.replace(" ", "")) || password.length() < 4) {
            Toast.makeText(this, "请填写账号与至少 4 位密码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!agreeCheckBox.isChecked()) {
            Toast.makeText(this, "请先阅读并同意用户协议与隐私政策", Toast.LENGTH_SHORT).show();
            return;
        }

        if (isRegisterMode) {
            String confirm = confirmInput.getText().toString();
            if (password.length() < 6) {
                Toast.makeText(this, "注册密码至少 6 位", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!password.equals(confirm)) {
                Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The server checks the account form, registers or signs in, and LoginCallback stores the
        // token and opens the profile.
        new LoginClickListener(this, 1).onClick(v);
    }

}
