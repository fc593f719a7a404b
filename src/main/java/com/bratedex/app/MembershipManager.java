/*
 * Keeps the current account's membership as signed entries in shared preferences. applyMembership
 * turns the server's membership object into a "phone|plan|expireAt|issuedAt" payload and checks
 * its HMAC-SHA256 signature. A failed check stores the free plan; a passing one stores the plan
 * code, expiry and signature under keys suffixed with the phone. isMember reads those entries
 * back, rebuilds the same payload and re-verifies it, caching the last outcome. It then refuses a
 * clock more than a day behind the last-seen time and checks expiry. Instances are obtained
 * through the synchronized getInstance.
 */
package com.bratedex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

public final class MembershipManager {
    // Placeholder key material.
    public static final byte[] keyCipher = new byte[32];
    /**
     * Each byte is XORed with the matching keyCipher byte in verifySignature to form the 32-byte
     * HMAC key.
     */
    public static final byte[] keyPad = new byte[32];
    public static MembershipManager instance;

    public final Context appContext;
    public final SharedPreferences prefs;
    /**
     * These hold the last payload isMember verified and the result, so repeated calls skip the
     * HMAC. saveMembership clears cachedPayload to force a fresh check.
     */
    public String cachedPayload;
    public boolean cachedSigValid;

    public MembershipManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = this.appContext.getSharedPreferences("bratedex_settings", 0);
    }

    /**
     * Synchronized so that concurrent first calls create a single instance, which holds only the
     * application context.
     */
    public static synchronized MembershipManager getInstance(Context context) {
        if (instance == null) {
            instance = new MembershipManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns 0 for a null object, a missing key, a JSON null, or a value getAsLong rejects, such
     * as "abc".
     */
    public static long getMembershipLong(JsonObject membership, String key) {
        if (membership != null && membership.has(key)) {
            JsonElement element = membership.get(key);
            element.getClass();
            if (!(element instanceof JsonNull)) {
                try {
                    return membership.get(key).getAsLong();
                } catch (Exception e) {
                    return 0L;
                }
            }
        }
        return 0L;
    }

    public static String getMembershipString(JsonObject membership, String key) {
        if (membership != null && membership.has(key)) {
            JsonElement element = membership.get(key);
            element.getClass();
            if (!(element instanceof JsonNull)) {
                return membership.get(key).getAsString();
            }
        }
        return "";
    }

    /**
     * For example, ("123", "monthly", 1700000000, 1690000000) gives
     * "123|monthly|1700000000|1690000000". Signing and checking both depend on this exact field
     * order.
     */
    public static String buildPayload(String phone, String plan, long expireAt, long updatedAt) {
        return phone + "|" + plan + "|" + expireAt + "|" + updatedAt;
    }

    /**
     * The signature is read as Base64 with flag 2 (NO_WRAP) and compared with
     * MessageDigest.isEqual. Any exception, such as malformed Base64, yields false.
     */
    public static boolean verifySignature(String payload, String signature) {
        try {
            byte[] key = new byte[32];
            for (int i = 0; i < 32; i++) {
                key[i] = (byte) (keyCipher[i] ^ keyPad[i % 32]);
            }

            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));

            byte[] expected = mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
            byte[] actual = Base64.decode(signature, 2);

            return MessageDigest.isEqual(expected, actual);
        } catch (Exception e) {
            return false;
        }
    }

    public final String scopedKey(String key) {
        String phone = AccountManager.getInstance(this.appContext).getPhone();
        // For example, "member_plan" becomes "member_plan_123" for phone "123", or
        // "member_plan_guest" when no phone is set.
        return key + "_" + (phone.isEmpty() ? "guest" : phone);
    }

    public final void saveMembership(int plan, long expireAt, String signature, long updatedAt) {
        this.prefs.edit()
                .putInt(this.scopedKey("member_plan"), plan)
                .putLong(this.scopedKey("member_expire_at"), expireAt)
                .putString(this.scopedKey("member_sig"), signature)
                .putLong(this.scopedKey("member_issued_at"), updatedAt)
                .putLong(this.scopedKey("member_last_seen"), System.currentTimeMillis())
                .apply();
        // Drops the cached verification so the next isMember call re-verifies against the new
        // entries.
        this.cachedPayload = null;
    }

    public final void applyMembership(JsonObject membership) {
        // Membership status is taken before saving, so that a change from non-member to member can
        // be detected below.
        boolean wasMember = this.isMember();
        Context context = this.appContext;
        AccountManager account = AccountManager.getInstance(context);
        String phone = account.getPhone();

        String plan = getMembershipString(membership, "plan");
        long expireAt = getMembershipLong(membership, "expireAt");
        long updatedAt = getMembershipLong(membership, "issuedAt");
        String signature = getMembershipString(membership, "sig");

        String payload = buildPayload(phone, plan, expireAt, updatedAt);

        // A missing phone, a missing signature or a mismatch all reset the entries to the free
        // plan with zero expiry and an empty signature.
        if (phone.isEmpty() || signature.isEmpty() || !verifySignature(payload, signature)) {
            this.saveMembership(0, 0L, "", 0L);
            return;
        }

        // "lifetime" maps to 2, "monthly" to 1, and anything else to 0. Only monthly keeps an
        // expiry, converted from seconds to milliseconds, so 1700000000 is stored as
        // 1700000000000.
        int planCode = "lifetime".equals(plan) ? 2 : ("monthly".equals(plan) ? 1 : 0);
        long expireAtMillis = (planCode == 1) ? (expireAt * 1000L) : 0L;

        this.saveMembership(planCode, expireAtMillis, signature, updatedAt);

        // Schedules are rescheduled only on a change from non-member to member.
        if (!wasMember && this.isMember()) {
            ScheduleStore.getInstance(context).rescheduleAll();

        }
    }

    public final int getPlan() {
        // A logged-out user is always on plan 0, whatever is stored.
        if (!AccountManager.getInstance(this.appContext).isLoggedIn()) {
            return 0;
        }
        return this.prefs.getInt(this.scopedKey("member_plan"), 0);
    }

    public final boolean isMember() {
        int plan = this.getPlan();
        if (plan == 0) {
            return false;
        }
        boolean isValid = false;
        // The cache read and write are grouped under the lock so that cachedPayload and
        // cachedSigValid stay consistent with each other across threads.
        synchronized (this) {
            String phone = AccountManager.getInstance(this.appContext).getPhone();
            if (phone.isEmpty()) {
                return false;
            }

            SharedPreferences sp = this.prefs;
            int storedPlan = sp.getInt(this.scopedKey("member_plan"), 0);
            // Rebuilds the payload exactly as it was signed: the plan code goes back to its name,
            // and the stored milliseconds go back to seconds.
            String planStr = (storedPlan == 2) ? "lifetime" : (storedPlan == 1 ? "monthly" : "free");
            long expireAt = sp.getLong(this.scopedKey("member_expire_at"), 0L) / 1000L;
            long issuedAt = sp.getLong(this.scopedKey("member_issued_at"), 0L);
            String signature = sp.getString(this.scopedKey("member_sig"), "");

            if (signature == null || signature.isEmpty()) return false;

            String payload = buildPayload(phone, planStr, expireAt, issuedAt);
            if (payload.equals(this.cachedPayload)) {
                isValid = this.cachedSigValid;
            } else {
                this.cachedPayload = payload;
                isValid = verifySignature(payload, signature);
                this.cachedSigValid = isValid;
            }
        }

        if (!isValid) {
            return false;
        }

        long now = System.currentTimeMillis();
        long lastSeen = this.prefs.getLong(this.scopedKey("member_last_seen"), 0L);

        // A current time more than 86,400,000 ms (one day) earlier than the last-seen time is
        // taken as a clock set back, and membership is refused.
        if (lastSeen > 0L && now + 86400000L < lastSeen) {
            return false;
        }

        // Last-seen is written at most once per minute, which limits preference writes on frequent
        // checks.
        if (now > lastSeen + 60000L) {
            this.prefs.edit().putLong(this.scopedKey("member_last_seen"), now).apply();
        }

        // Lifetime never expires; monthly needs the current time to be before the stored
        // millisecond expiry.
        if (plan == 2) {
            return true;
        }
        long expireAt = this.prefs.getLong(this.scopedKey("member_expire_at"), 0L);
        return now < expireAt;
    }
}
