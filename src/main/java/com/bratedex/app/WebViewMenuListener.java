package com.bratedex.app;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.chip.ChipGroup;

/** 按钮点击统一监听器，按 action 分发 */
public final class WebViewMenuListener implements View.OnClickListener {
    public final int action;
    public final WebViewActivity activity;

    public WebViewMenuListener(WebViewActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Actions 0 to 5 are handled explicitly; any other value, such as the 6 used below, clears
        // cookies.
        switch(action) {
            case 0:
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
                android.content.SharedPreferences sp = activity.getSharedPreferences("bratedex_settings", 0);
                android.view.LayoutInflater inflater = android.view.LayoutInflater.from(activity);
                View dvw = inflater.inflate(R.layout.dialog_webview_settings, null);
                ToggleSwitch swJs = dvw.findViewById(R.id.dlg_switch_js);
                swJs.setChecked(sp.getBoolean("webview_js_enabled", true));
                ToggleSwitch swCookie = dvw.findViewById(R.id.dlg_switch_cookie);
                swCookie.setChecked(sp.getBoolean("webview_third_party_cookie", true));
                String savedUaKey = sp.getString("webview_ua_key", "ios");
                String savedCustomUa = sp.getString("webview_ua_custom", "");
                final ChipGroup chipGroupUa = dvw.findViewById(R.id.dlg_chip_group_ua);
                final EditText etCustom = dvw.findViewById(R.id.dlg_et_custom_ua);
                final TextView tvPreview = dvw.findViewById(R.id.dlg_tv_ua_preview);
                int chipId;
                // The stored key defaults to "ios", and any unrecognised key selects the Android
                // chip.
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
                // The custom field and preview are shown only for the "custom" key; otherwise they
                // keep their layout visibility.
                if ("custom".equals(savedUaKey)) {
                    etCustom.setVisibility(0);
                    etCustom.setText(savedCustomUa);
                    tvPreview.setVisibility(0);
                    tvPreview.setText("预览：" + activity.resolveUserAgent("custom"));
                }
                // Both listeners are attached after the saved state is restored, so restoring it
                // does not trigger them.
                chipGroupUa.setOnCheckedChangeListener((group, checkedId) -> {
                    // The custom field and its preview show only while the custom chip is checked.
                    int shown = checkedId == R.id.chip_ua_custom ? View.VISIBLE : View.GONE;
                    etCustom.setVisibility(shown);
                    tvPreview.setVisibility(shown);
                    WebViewActivity.updatePreview(etCustom, tvPreview);
                });
                etCustom.addTextChangedListener(new EditTextWatcher(activity, etCustom, tvPreview));
                final TextView tvCache = dvw.findViewById(R.id.dlg_tv_cache_size);
                // The cache size is computed on a separate thread, not on the UI thread.
                new Thread(new UiTaskRunnable(activity, 19, tvCache)).start();
                Dialog dlgW = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
                dlgW.setContentView(dvw);
                // -1 is MATCH_PARENT, which makes the dialog fill the screen.
                dlgW.getWindow().setLayout(-1, -1);
                dlgW.getWindow().setStatusBarColor(-1);
                // 8192 is SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, giving dark icons on the white (-1)
                // status bar.
                dlgW.getWindow().getDecorView().setSystemUiVisibility(8192);
                dvw.findViewById(R.id.dlg_btn_close).setOnClickListener(new DialogButtonClickListener(dlgW, 7));
                dvw.findViewById(R.id.dlg_btn_clear_cache).setOnClickListener(new CacheClearListener(activity, tvCache, 0));
                dvw.findViewById(R.id.dlg_btn_clear_cookies).setOnClickListener(new WebViewMenuListener(activity, 6));
                dvw.findViewById(R.id.dlg_btn_clear_all).setOnClickListener(new CacheClearListener(activity, tvCache, 1));
                dlgW.show();
                // The switches save nothing here; their state goes to the dismiss listener along
                // with the preferences.
                dlgW.setOnDismissListener(new WebSettingsDismissListener(activity, swJs, swCookie, dvw, sp));
                break;
            case 5:
                android.view.LayoutInflater inflater2 = android.view.LayoutInflater.from(activity);
                View dv = inflater2.inflate(R.layout.dialog_input, null);
                final EditText et = dv.findViewById(R.id.et_dialog_input);
                et.setText(activity.currentUrl);
                et.setHint("输入网址");
                et.setSingleLine(false);
                et.setMinLines(1);
                et.setMaxLines(10);
                // 131089 combines TYPE_CLASS_TEXT (1), TYPE_TEXT_VARIATION_URI (16) and
                // TYPE_TEXT_FLAG_MULTI_LINE (131072).
                et.setInputType(131089);
                // 2 is IME_ACTION_GO.
                et.setImeOptions(2);
                et.selectAll();
                android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(-1, -2);
                et.setLayoutParams(lp);
                // 8388659 is Gravity.TOP | Gravity.START.
                et.setGravity(8388659);
                com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity);
                builder.setTitle("编辑网址");
                builder.setView(dv);
                builder.setPositiveButton("前往", new DialogClickListener(activity, 10, et));
                builder.setNegativeButton("取消", null);
                builder.create().show();
                et.requestFocus();
                et.postDelayed(new UiTaskRunnable(activity, 17, et), 100L);
                break;
            default:
                // Cookie removal is asynchronous and its result goes to the callback; flush then
                // persists the cookie store.
                android.webkit.CookieManager.getInstance().removeAllCookies(new WebViewValueCallback(activity));
                android.webkit.CookieManager.getInstance().flush();
                break;
        }
    }
}
