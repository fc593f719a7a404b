package com.bratedex.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up config (GET /api/config → remote_* settings) and the update prompt it drives. Installed: 1.0.0. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {
    @Rule
    public StubServerRule server = new StubServerRule("latestVersion=1.2.0\nupdateUrl=http://127.0.0.1:9/app.apk\n"
            + "notice=修复了若干问题\nfreeDailyRuns=25\nshopUrl=http://127.0.0.1:9/shop\n");

    SharedPreferences prefs;

    @Before
    public void reset() {
        UpdateHelper.updateDialog = null;
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("bratedex_settings", 0);
    }

    AlertDialog shown() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static boolean visible(AlertDialog d, int which) {
        View b = d.getButton(which);
        return b != null && b.getVisibility() == View.VISIBLE;
    }

    @Test
    public void startupStoresTheConfigThenOffersTheOptionalUpdate() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StubServerRule.await(() -> UpdateHelper.updateDialog != null && UpdateHelper.updateDialog.isShowing());
        assertEquals("1.2.0", prefs.getString("remote_latest_version", ""));
        assertEquals("", prefs.getString("remote_min_version", "x"));
        assertEquals("http://127.0.0.1:9/shop", prefs.getString("remote_shop_url", ""));
        assertEquals(25, UpdateHelper.getFreeDailyRuns(main));
        AlertDialog d = UpdateHelper.updateDialog;
        assertFalse(UpdateHelper.forceUpdate);
        assertEquals("去更新", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(visible(d, DialogInterface.BUTTON_NEGATIVE));
        // Skip this version: stored, and the prompt stays away for 1.2.0.
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1.2.0", prefs.getString("ignored_version", ""));
        UpdateHelper.checkForUpdate(main);
        assertFalse(shown().isShowing());
    }

    @Test
    public void goUpdateOpensTheUrlAndSnoozesForSevenDays() {
        prefs.edit().putString("remote_latest_version", "1.2.0").putString("remote_update_url", "http://127.0.0.1:9/app.apk").commit();
        Activity a = Robolectric.buildActivity(LegalActivity.class).setup().get();
        UpdateHelper.checkForUpdate(a);
        shown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals("http://127.0.0.1:9/app.apk", view.getDataString());
        assertTrue(prefs.getString("update_clicked_at", "").startsWith("1.2.0|"));
        UpdateHelper.checkForUpdate(a);
        assertFalse(shown().isShowing());
    }

    @Test
    public void aForcedUpdateCannotBeDismissedOrSkipped() {
        prefs.edit().putString("remote_min_version", "2.0.0").putString("remote_latest_version", "1.2.0")
                .putString("remote_update_url", "http://127.0.0.1:9/app.apk")
                .putString("ignored_version", "2.0.0").putString("update_clicked_at", "2.0.0|" + System.currentTimeMillis()).commit();
        Activity a = Robolectric.buildActivity(LegalActivity.class).setup().get();
        UpdateHelper.checkForUpdate(a);
        AlertDialog d = shown();
        assertTrue(d.isShowing());
        assertTrue(UpdateHelper.forceUpdate);
        assertEquals("2.0.0", UpdateHelper.shownVersion);
        assertFalse(shadowOf(d).isCancelable());
        assertFalse(visible(d, DialogInterface.BUTTON_NEGATIVE));
        assertFalse(visible(d, DialogInterface.BUTTON_NEUTRAL));
        d.onBackPressed();
        assertTrue(d.isShowing());
    }

    @Test
    public void versionsCompareByTheirFirstThreeNumbers() {
        assertTrue(UpdateHelper.isVersionNewer("v1.10", "1.9.5"));
        assertFalse(UpdateHelper.isVersionNewer("1.0", "1.0.0"));
        assertFalse(UpdateHelper.isVersionNewer("", "1.0.0"));
        assertArrayEquals(new int[]{2, 3, 0}, UpdateHelper.parseVersion("V2.3-beta"));
        assertArrayEquals(new int[]{1, 0, 4}, UpdateHelper.parseVersion("1.x.4"));
    }

    @Test
    public void theConfigWriterClearsWhatTheServerLeavesOut() {
        prefs.edit().putString("remote_notice", "old").putString("remote_free_daily_runs", "5").commit();
        JsonObject data = new JsonObject();
        data.addProperty("freeDailyRuns", "5000");
        data.addProperty("minVersion", " 1.1 ");
        UpdateHelper.saveRemoteConfig(RuntimeEnvironment.getApplication(), data);
        assertEquals("", prefs.getString("remote_notice", "x"));
        assertEquals("1.1", prefs.getString("remote_min_version", ""));
        // Out of 1..999: the free runs fall back to 10.
        assertEquals(10, UpdateHelper.getFreeDailyRuns(RuntimeEnvironment.getApplication()));
    }
}
