/*
 * Calls DeviceService.runScript directly, with no activity, to check the free plan's run
 * bookkeeping. A stored quota day other than today resets the count, and each started run adds one
 * to it. RunningScriptChecker reports the single slot as taken only while a script is marked
 * running. The done counter is bumped by each run's completion callback, which lets the test wait
 * for a script's thread to end before it starts the next one.
 */
package com.bratedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 3: a non-member's runs count toward the daily quota; one running script at a time. */
@RunWith(RobolectricTestRunner.class)
public class RunQuotaTest {
    @After
    public void stopAll() throws InterruptedException {
        ScriptRunTest.stopAndJoin();
    }

    @Test
    public void nonMemberRunsAreCountedPerDayAndOnlyOneMayRun() {
        MembershipManager.instance = null;
        DeviceService service = Robolectric.buildService(DeviceService.class).create().startCommand(0, 1).get();
        SharedPreferences prefs = service.getSharedPreferences("bratedex_settings", 0);
        // The day 20000101 can never be today, so the stored count of 9 must be thrown away rather
        // than raised to 10.
        prefs.edit().putString("run_quota_day", "20000101").putInt("run_quota_used", 9).apply();
        assertFalse(MembershipManager.getInstance(service).isMember());
        assertTrue(RunningScriptChecker.hasNoRunningScripts(service));
        AtomicInteger done = new AtomicInteger();
        service.runScript("q", "配额", "while (true) { sleep(10); }", done::incrementAndGet);
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        // another day's count starts over
        assertEquals(today, prefs.getString("run_quota_day", ""));
        assertEquals(1, prefs.getInt("run_quota_used", 0));
        assertFalse(RunningScriptChecker.hasNoRunningScripts(service));
        ScriptEngine.stopScript("q");
        // a stopped script no longer holds the single slot, even before its thread has ended
        assertTrue(RunningScriptChecker.hasNoRunningScripts(service));
        // done reaching 1 shows that the loop's thread has ended. The next run then reuses the
        // same id q and adds a second run to today's count.
        ScriptRunTest.waitFor(() -> done.get() == 1);
        service.runScript("q", "配额", "log(1);", done::incrementAndGet);
        ScriptRunTest.waitFor(() -> done.get() == 2);
        assertEquals(2, prefs.getInt("run_quota_used", 0));
    }
}
