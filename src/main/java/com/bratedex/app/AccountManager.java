/*
 * Keeps one shared manager bound to the application context and reads account state from the
 * private "bratedex_settings" preferences. A user counts as logged in when "account_token" holds a
 * non-empty string, and the phone number is returned either as stored or masked. refreshProfile
 * checks login and a one-minute throttle, then sends an asynchronous GET to "/api/me" with the
 * token and hands the reply to MultiCallbackHandler with kind 5 and this manager.
 */
package com.bratedex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/**
 * Holds the stored account and refreshes its profile from the server.
 */
public final class AccountManager {

    /**
     * Synchronized so that two threads making the first call together still create only one
     * instance, which holds the application context rather than the caller's.
     */
    public static synchronized AccountManager getInstance(Context context) {
        if (instance == null) {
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

    public static void normalizeExpireAt(JsonObject m) {
        if (m == null) {
            return;
        }
        if (!m.has("expireAt")) {
            return;
        }
        JsonElement v = m.get("expireAt");
        if (v instanceof JsonNull) {
            return;
        }
        try {
            m.get("expireAt").getAsLong();
        } catch (Exception e) {
        }
    }

    /**
     * Returns "" when the map is null, the key is absent, or the value is JSON null.
     */
    public static String getStringOrEmpty(JsonObject m, String key) {
        if (m == null) {
            return "";
        }
        if (!m.has(key)) {
            return "";
        }
        JsonElement v = m.get(key);
        if (v instanceof JsonNull) {
            return "";
        }
        // Gson returns primitive values such as numbers and booleans in their text form here.
        return m.get(key).getAsString();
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
        // An eleven-digit number keeps its first three and last four digits, so "13812345678"
        // becomes "138****5678". Any other length, any non-digit, or an empty value is returned
        // unchanged.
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
        // elapsedRealtime is monotonic, so changing the wall clock cannot bypass or extend the
        // throttle. For example, with lastRefresh at 100000 a call at 130000 gives 30000 < 60000
        // and returns.
        long now = SystemClock.elapsedRealtime();
        if (now - lastRefresh < 60000) {
            return;
        }
        // The timestamp is recorded before the request is sent, so a failed request also blocks
        // retries for a minute.
        lastRefresh = now;

        String token = prefs.getString("account_token", "");
        if (isLoggedIn()) ApiClient.requestAsync("GET", "/api/me", null, token, new MultiCallbackHandler(5, this));
    }
}
