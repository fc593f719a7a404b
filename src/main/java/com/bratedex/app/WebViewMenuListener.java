/*
 * Handles clicks from a WebViewActivity's controls, with the action code picking the response.
 * Codes 0 to 3 go back, go forward, reload, or close the activity. Code 4 builds a full-screen
 * settings dialog from the saved "bratedex_settings" preferences, covering the JavaScript and
 * third-party-cookie switches, the user-agent choice with a live preview, cache size, and clear
 * buttons. Code 5 opens a URL edit dialog. Any other code clears all cookies, and the settings
 * dialog wires its clear-cookies button to this class with code 6 to reach that branch.
 */
package com.bratedex.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.chip.ChipGroup;

/** 按钮点击统一监听器，按 action 分发 */
public final class WebViewMenuListener implements View.OnClickListener {
    /**
     * Fixed per instance, so each button gets its own listener object.
     */
    public final int action;
    public final WebViewActivity activity;

    public WebViewMenuListener(WebViewActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch(action) {
            case 0:
                // Navigation only happens when history allows it, so a click with no back or
                // forward entry does nothing.
                if (activity.webView.canGoBack()) activity.webView.goBack();
                break;
            case 1:
                if (activity.webView.canGoForward()) activity.webView.goForward();
                break;
            case 2:
                activity.webView.reload();
                break;
            case 3:
                activity.finish();
                break;
            case 4:
                android.content.SharedPreferences prefs = activity.getSharedPreferences("bratedex_settings", Context.MODE_PRIVATE);
                android.view.LayoutInflater inflater = android.view.LayoutInflater.from(activity);
                View settingsView = inflater.inflate(R.layout.dialog_webview_settings, null);
                ToggleSwitch jsSwitch = settingsView.findViewById(R.id.dlg_switch_js);
                // Both switches default to on when nothing has been saved yet.
                jsSwitch.setChecked(prefs.getBoolean("webview_js_enabled", true));
                ToggleSwitch cookieSwitch = settingsView.findViewById(R.id.dlg_switch_cookie);
                cookieSwitch.setChecked(prefs.getBoolean("webview_third_party_cookie", true));
                String savedUaKey = prefs.getString("webview_ua_key", "ios");
                String savedCustomUa = prefs.getString("webview_ua_custom", "");
                final ChipGroup chipGroupUa = settingsView.findViewById(R.id.dlg_chip_group_ua);
                final EditText etCustom = settingsView.findViewById(R.id.dlg_et_custom_ua);
                final TextView tvPreview = settingsView.findViewById(R.id.dlg_tv_ua_preview);
                int chipId;
                // Maps the saved key to its chip. Any key other than "custom", "ios" or "windows"
                // selects the Android chip, and a missing key falls back to "ios".
                switch (savedUaKey) {
                    case "custom":
                        chipId = R.id.chip_ua_custom;
                        break;
                    case "ios":
                        chipId = R.id.chip_ua_ios;
                        break;
                    case "windows":
                        chipId = R.id.chip_ua_windows;
                        break;
                    default:
                        chipId = R.id.chip_ua_android;
                        break;
                }
                chipGroupUa.check(chipId);
                // On open, only the custom key shows the text field filled with the saved string,
                // along with a preview built by resolveUserAgent("custom").
                if ("custom".equals(savedUaKey)) {
                    etCustom.setVisibility(View.VISIBLE);
                    etCustom.setText(savedCustomUa);
                    tvPreview.setVisibility(View.VISIBLE);
                    tvPreview.setText("预览：" + activity.resolveUserAgent("custom"));
                }
                chipGroupUa.setOnCheckedChangeListener((group, checkedId) -> {
                    // The custom field and its preview show only while the custom chip is checked.
                    int shown = checkedId == R.id.chip_ua_custom ? View.VISIBLE : View.GONE;
                    etCustom.setVisibility(shown);
                    tvPreview.setVisibility(shown);
                    WebViewActivity.updatePreview(etCustom, tvPreview);
                });
                // Keeps the preview in step as the custom string is typed.
                etCustom.addTextChangedListener(new EditTextWatcher(activity, etCustom, tvPreview));
                final TextView tvCache = settingsView.findViewById(R.id.dlg_tv_cache_size);
                // Runs UiTaskRunnable code 19 with the cache-size view on a new thread, so the
                // dialog opens without waiting for it.
                new Thread(new UiTaskRunnable(activity, 19, tvCache)).start();
                Dialog settingsDialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
                settingsDialog.setContentView(settingsView);
                // MATCH_PARENT both ways makes the dialog fill the screen.
                settingsDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                settingsDialog.getWindow().setStatusBarColor(Color.WHITE);
                // Dark icons on the white status bar.
                settingsDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                settingsView.findViewById(R.id.dlg_btn_close).setOnClickListener(new DialogButtonClickListener(settingsDialog, 7));
                // Both clear buttons share CacheClearListener and the cache-size view, told apart
                // by code 0 or 1.
                settingsView.findViewById(R.id.dlg_btn_clear_cache).setOnClickListener(new CacheClearListener(activity, tvCache, 0));
                // Code 6 falls into the default branch, so this button clears all cookies.
                settingsView.findViewById(R.id.dlg_btn_clear_cookies).setOnClickListener(new WebViewMenuListener(activity, 6));
                settingsView.findViewById(R.id.dlg_btn_clear_all).setOnClickListener(new CacheClearListener(activity, tvCache, 1));
                settingsDialog.show();
                // The dismiss listener is given the two switches, the dialog view and the
                // preferences, so the dialog's final state is handled there.
                settingsDialog.setOnDismissListener(new WebSettingsDismissListener(activity, jsSwitch, cookieSwitch, settingsView, prefs));
                break;
            case 5:
                android.view.LayoutInflater inflater2 = android.view.LayoutInflater.from(activity);
                View inputView = inflater2.inflate(R.layout.dialog_input, null);
                final EditText et = inputView.findViewById(R.id.et_dialog_input);
                et.setText(activity.currentUrl);
                et.setHint("输入网址");
                // The field wraps from 1 up to 10 lines, so long URLs stay visible.
                et.setSingleLine(false);
                et.setMinLines(1);
                et.setMaxLines(10);
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                et.setImeOptions(EditorInfo.IME_ACTION_GO);
                // Selecting the whole current URL lets the first keystroke replace it.
                et.selectAll();
                android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                et.setLayoutParams(lp);
                et.setGravity(Gravity.TOP | Gravity.START);
                com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity);
                builder.setTitle("编辑网址");
                builder.setView(inputView);
                // "前往" hands the field to DialogClickListener with code 10. "取消" has no listener
                // and only closes the dialog.
                builder.setPositiveButton("前往", new DialogClickListener(activity, 10, et));
                builder.setNegativeButton("取消", null);
                builder.create().show();
                et.requestFocus();
                // Runs UiTaskRunnable code 17 on the field 100 ms later, after the dialog has been
                // shown and focus requested.
                et.postDelayed(new UiTaskRunnable(activity, 17, et), 100L);
                break;
            default:
                // Removal runs asynchronously and reports to WebViewValueCallback. flush() then
                // writes the cookie store to storage.
                android.webkit.CookieManager.getInstance().removeAllCookies(new WebViewValueCallback(activity));
                android.webkit.CookieManager.getInstance().flush();
                break;
        }
    }
}
