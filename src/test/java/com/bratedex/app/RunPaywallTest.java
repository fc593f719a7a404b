/*
 * Checks that MainActivity.runScript shows a paywall dialog on the free plan in two cases: when
 * the day's run count is spent, and when another script is already running. The count lives in the
 * bratedex_settings preferences under run_quota_day and run_quota_used, and the test seeds it
 * before each run. paywallTitle reads the title of the latest shown dialog. The @After hook stops
 * every engine, so the endless loop script ends with the test.
 */
package com.bratedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 3 from the main list: the free plan's daily quota and single running script show the paywall. */
@RunWith(RobolectricTestRunner.class)
public class RunPaywallTest {
    @After
    public void stopAll() throws InterruptedException {
        ScriptRunTest.stopAndJoin();
    }

    /**
     * Returns null when no dialog was shown or the latest one is dismissed, so a missing paywall
     * shows up as null rather than a stale title.
     */
    static String paywallTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(R.id.tv_pw_title)).getText().toString();
    }

    @Test
    public void eleventhRunOfTheDayAndSecondConcurrentRunShowThePaywall() {
        // Clearing both singletons makes the activity build fresh ones on this test's application.
        ScriptRepository.instance = null;
        MembershipManager.instance = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceService service = Robolectric.buildService(DeviceService.class).create().startCommand(0, 1).get();
        ScriptManager.ScriptInfo loop = main.scriptManager.addScript("循环", "while (true) { sleep(10); }", "");
        ScriptManager.ScriptInfo other = main.scriptManager.addScript("另一个", "log(1);", "");
        SharedPreferences prefs = main.getSharedPreferences("bratedex_settings", 0);
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        // Nine used runs for today puts the next run on the limit: run 10 is still allowed and run
        // 11 is refused.
        prefs.edit().putString("run_quota_day", today).putInt("run_quota_used", 9).apply();

        main.runScript(loop); // the tenth run of the day
        assertTrue(ScriptEngine.isRunning(loop.id));
        assertEquals(10, prefs.getInt("run_quota_used", 0));

        main.runScript(other);
        assertEquals("今日免费运行次数已用完", paywallTitle());
        assertFalse(ScriptEngine.isRunning(other.id));
        ShadowDialog.getLatestDialog().dismiss();

        // With the count back at 3 there is quota left, so this refusal can only come from the
        // loop script still running. The count staying at 3 shows the refused run was not charged.
        prefs.edit().putInt("run_quota_used", 3).apply();
        main.runScript(other);
        assertEquals("「并发运行」是会员功能", paywallTitle());
        assertFalse(ScriptEngine.isRunning(other.id));
        assertEquals(3, prefs.getInt("run_quota_used", 0));
        assertTrue(service.engines.containsKey(loop.id));
    }
}
