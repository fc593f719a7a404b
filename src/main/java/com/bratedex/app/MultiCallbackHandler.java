package com.bratedex.app;

/**
 * Multi-kind callback holder; kind picks the role, target is the owner the role calls back.
 * - kind 0: ApiClient.errorListener (BrateDexApp); target is the BrateDexApp that UiTaskRunnable 1 logs out.
 * - kind 1: CropView's crop-rect listener; CropView casts target to CropActivity and calls updateSizeText.
 * - kind 2: CodeAnalyzer.callback; target is the application Context the analyser reads the API catalog with.
 * - kind 3: CodeCompletionPopup.listener; target is the editor's SyntaxHighlighter, repainted after a completion.
 * - kind 4: GET /api/config answer for MembershipActivity: store the config, then open remote_shop_url.
 * - kind 5: GET /api/me answer for AccountManager: apply the account's membership.
 * - kind 8: GET /api/config answer for ProfileActivity: store the config, then open remote_customer_service_url.
 */
public final class MultiCallbackHandler implements CropRectListener, ResultCallback {
    public final int kind;
    public final Object target;

    public MultiCallbackHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onResult(com.google.gson.JsonObject data, String error) {
        switch (kind) {
            case 5: {
                // A failed refresh keeps the stored membership; a 401 is handled by ApiClient.errorListener.
                if (error != null) return;
                AccountManager manager = (AccountManager) target;
                com.google.gson.JsonObject membership = data != null && data.has("membership") && data.get("membership").isJsonObject()
                        ? data.getAsJsonObject("membership") : null;
                MembershipManager.getInstance(manager.context).applyMembership(membership);
                return;
            }
            case 4:
            case 8: {
                android.app.Activity activity = (android.app.Activity) target;
                if (error != null) {
                    android.widget.Toast.makeText(activity, error, android.widget.Toast.LENGTH_SHORT).show();
                    return;
                }
                UpdateHelper.saveRemoteConfig(activity, data);
                String url = activity.getApplicationContext().getSharedPreferences("bratedex_settings", android.content.Context.MODE_PRIVATE)
                        .getString(kind == 4 ? "remote_shop_url" : "remote_customer_service_url", "");
                if (url.trim().isEmpty()) {
                    android.widget.Toast.makeText(activity, kind == 4 ? "暂未开放店铺" : "暂未开放客服入口", android.widget.Toast.LENGTH_SHORT).show();
                } else {
                    UpdateHelper.openUrl(activity, url);
                }
                return;
            }
        }
    }
}
