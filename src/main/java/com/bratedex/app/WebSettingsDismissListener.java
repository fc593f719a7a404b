/*
 * When the web settings dialog is dismissed, reads its JavaScript and third-party cookie switches,
 * the selected user-agent chip and the custom UA text. It stores these values in the preferences
 * and then applies them to the activity's WebView. Every dismissal saves, with no separate cancel
 * path.
 */
package com.bratedex.app;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.CookieManager;

/**
 * 设置对话框关闭时保存配置并应用到 WebView。
 */
public final class WebSettingsDismissListener implements DialogInterface.OnDismissListener {
    public final WebViewActivity activity;
    public final ToggleSwitch jsSwitch;
    public final ToggleSwitch cookieSwitch;
    public final View dialogView;
    public final SharedPreferences prefs;


    public WebSettingsDismissListener(WebViewActivity activity,
                               ToggleSwitch jsSwitch, ToggleSwitch cookieSwitch,
                               View dialogView, SharedPreferences prefs) {
        this.activity = activity;
        this.jsSwitch = jsSwitch;
        this.cookieSwitch = cookieSwitch;
        this.dialogView = dialogView;
        this.prefs = prefs;
    }

    @Override
    public void onDismiss(DialogInterface d) {
        boolean js = jsSwitch.isChecked();
        boolean thirdPartyCookies = cookieSwitch.isChecked();
        int checkedId = ((com.google.android.material.chip.ChipGroup) dialogView.findViewById(R.id.dlg_chip_group_ua)).getCheckedChipId();
        String uaKey;
        // If no chip is checked, or an unknown chip is, the key falls back to "android".
        if (checkedId == R.id.chip_ua_windows) uaKey = "windows";
        else if (checkedId == R.id.chip_ua_ios) uaKey = "ios";
        else if (checkedId == R.id.chip_ua_custom) uaKey = "custom";
        else uaKey = "android";
        // The trimmed custom text is saved whichever key is chosen.
        String customUA = ((android.widget.EditText) dialogView.findViewById(R.id.dlg_et_custom_ua)).getText().toString().trim();

        // apply writes asynchronously, so the WebView is updated from these local values rather
        // than read back from prefs.
        prefs.edit()
                .putBoolean("webview_js_enabled", js)
                .putBoolean("webview_third_party_cookie", thirdPartyCookies)
                .putString("webview_ua_key", uaKey)
                .putString("webview_ua_custom", customUA)
                .apply();

        android.webkit.WebSettings settings = activity.webView.getSettings();
        settings.setJavaScriptEnabled(js);
        CookieManager.getInstance().setAcceptThirdPartyCookies(activity.webView, thirdPartyCookies);
        // Only the key is passed here, and the activity decides the final string.
        settings.setUserAgentString(activity.resolveUserAgent(uaKey));
    }

}
