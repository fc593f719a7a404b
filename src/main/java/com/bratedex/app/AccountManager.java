package com.bratedex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

/**
 * Holds the stored account and refreshes its profile from the server.
 */
public final class AccountManager {

    public static synchronized AccountManager getInstance(Context context) {
        if (instance == null) {
            // Application context is kept, so the singleton never holds an activity.
            instance = new AccountManager(context.getApplicationContext());
        }
        return instance;
    }

    public final Context context;
    public final SharedPreferences prefs;

    public static AccountManager instance;

    public long lastRefresh = 0;

    public AccountManager(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("bratedex_settings", Context.MODE_PRIVATE);
    }

    public static void normalizeExpireAt(v3.r_2 m) {
        if (m == null) {
            return;
        }
        if (!m.a.containsKey("expireAt")) {
            return;
        }
        v3.p_2 v = m.g("expireAt");
        if (v instanceof v3.q_2) {
            return;
        }
        try {
            m.g("expireAt").d();
        } catch (Exception e) {
        }
    }

    /**
     * Returns "" when the map is null, the key is absent, or the value is a v3.q_2.
     */
    public static String getStringOrEmpty(v3.r_2 m, String key) {
        if (m == null) {
            return "";
        }
        if (!m.a.containsKey(key)) {
            return "";
        }
        v3.p_2 v = m.g(key);
        if (v instanceof v3.q_2) {
            return "";
        }
        return m.g(key).e();
    }

    public final boolean isLoggedIn() {
        String t = prefs.getString("account_token", "");
        return !TextUtils.isEmpty(t);
    }

    public final String getPhone() {
        return prefs.getString("account_phone", "");
    }

    public final String getMaskedPhone() {
        String phone = getPhone();
        // Only exactly eleven digits are masked, e.g. "12345678901" becomes "123****8901";
        // anything else is returned unchanged.
        if (phone.length() == 11 && phone.matches("\\d{11}")) {
            return phone.substring(0, 3) + "****" + phone.substring(7);
        }
        return phone;
    }

    // Fetches the profile at most once per minute.
    public final void refreshProfile() {
        if (!isLoggedIn()) {
            return;
        }
        // Uptime clock, so wall-clock changes do not affect the one-minute gap.
        long now = SystemClock.elapsedRealtime();
        if (now - lastRefresh < 60000) {
            return;
        }
        // Set before the request, so a failed request also waits a full minute.
        lastRefresh = now;

        String token = prefs.getString("account_token", "");
        if (isLoggedIn()) ApiClient.requestAsync("GET", "/api/me", null, token, new ApiCallback(0, this));
    }
}
