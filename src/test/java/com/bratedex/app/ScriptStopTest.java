/*
 * Checks DeviceService's foreground notification and each way a running script is stopped: the
 * notification's stop-all action, the STOP_SCRIPT broadcast, ActionClickListener, a rerun under
 * the same id, and direct ScriptEngine calls while a script waits on a dialog, an HTTP reply or a
 * shell command. Each test builds a fresh service after clearing AppLogger and reuses
 * ScriptRunTest's helpers for waiting, reading log lines and stopping every engine afterwards. A
 * stop is confirmed by the run's completion callback firing and by the script's later log line
 * never appearing.
 */
package com.bratedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 and 5: the foreground service, its notification, and stopping scripts (all / one). */
@RunWith(RobolectricTestRunner.class)
public class ScriptStopTest {
    DeviceService service;

    @Before
    public void startService() {
        AppLogger.instance = null;
        service = Robolectric.buildService(DeviceService.class).create().startCommand(0, 1).get();
    }

    @After
    public void stopAll() throws InterruptedException {
        BrateDexApp.currentActivity = null;
        ScriptRunTest.stopAndJoin();
    }

    static String notificationText(Context c) {
        // Reads notification id 1, the foreground id; returns null when none is posted, and
        // String.valueOf turns missing text into "null".
        Notification n = shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void notificationShowsLatestLineAndItsStopAllEndsTheScripts() throws Exception {
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification fg = shadowOf(service).getLastForegroundNotification();
        assertEquals("bratedex_service", fg.getChannelId());
        assertEquals("停止全部", fg.actions[0].title.toString());
        AtomicInteger finished = new AtomicInteger();
        // lines within 300 ms of the last update are dropped, so the script keeps logging
        service.runScript("loop", "循环", "var i = 0;\nwhile (true) { log('进度 ' + (++i)); sleep(50); }",
                finished::incrementAndGet);
        // Loops until the notification shows a progress line. idleFor advances the main looper's
        // clock 50 ms per pass so delayed notification updates run.
        long end = System.currentTimeMillis() + 30000;
        while (!String.valueOf(notificationText(service)).startsWith("📝 进度 ")) {
            assertTrue("notification: " + notificationText(service), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(ScriptEngine.isRunning("loop"));
        // Sending the action's PendingIntent is what the user's "停止全部" tap does.
        fg.actions[0].actionIntent.send();
        ScriptRunTest.waitFor(() -> finished.get() == 1);
        assertFalse(ScriptEngine.isRunning("loop"));
        assertTrue(ScriptEngine.getRunningScripts().isEmpty());
        List<String> lines = ScriptRunTest.lines();
        assertTrue(lines.toString(), lines.contains("⚠️ 已停止全部脚本"));
        assertTrue(lines.toString(), lines.contains("⚠️ 脚本已停止: 循环"));
        // After the stop, the notification falls back to its default text.
        assertEquals("脚本执行服务已启动", notificationText(service));
    }

    @Test
    public void stopScriptBroadcastEndsOneBusyLoopAndLeavesTheOther() {
        AtomicInteger busyDone = new AtomicInteger();
        AtomicInteger otherDone = new AtomicInteger();
        // A loop with no bridge calls checks that stop can end a script that never calls sleep or
        // log.
        service.runScript("busy", "忙循环", "var i = 0;\nwhile (true) { i++; }", busyDone::incrementAndGet);
        service.runScript("other", "另一个", "while (true) { sleep(10); }", otherDone::incrementAndGet);
        assertEquals(2, ScriptEngine.getRunningScripts().size());
        // Targeted at the app's own package; the script_id extra limits the stop to busy.
        service.sendBroadcast(new Intent("com.bratedex.app.STOP_SCRIPT").setPackage(service.getPackageName())
                .putExtra("script_id", "busy"));
        ScriptRunTest.waitFor(() -> busyDone.get() == 1);
        assertTrue(ScriptEngine.isRunning("other"));
        // the floating panel's per-row ■
        new ActionClickListener(0, "other").onClick(null);
        // The listener's stop takes effect by the time onClick returns, before the completion
        // callback runs.
        assertFalse(ScriptEngine.isRunning("other"));
        ScriptRunTest.waitFor(() -> otherDone.get() == 1);
        assertEquals(1, busyDone.get());
        // This broadcast's log line names the script id, not its display name.
        assertTrue(ScriptRunTest.lines().contains("⚠️ 已停止脚本: busy"));
    }

    @Test
    public void rerunOfTheSameIdStopsThePreviousRun() {
        AtomicInteger first = new AtomicInteger();
        AtomicInteger second = new AtomicInteger();
        service.runScript("same", "重跑", "while (true) { sleep(10); }", first::incrementAndGet);
        // The second run under the same id must stop the first. Both callbacks then fire once, and
        // the service's engines map ends empty.
        service.runScript("same", "重跑", "log('第二次');", second::incrementAndGet);
        ScriptRunTest.waitFor(() -> first.get() == 1 && second.get() == 1);
        assertTrue(ScriptRunTest.lines().contains("📝 第二次"));
        assertTrue(service.engines.isEmpty());
    }

    @Test
    public void stopClosesTheDialogTheScriptWaitsOn() {
        BrateDexApp.currentActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AtomicInteger done = new AtomicInteger();
        // prompt blocks the script thread, so stopScript must both close the dialog and prevent
        // the next line.
        service.runScript("ask", "提问", "var v = prompt('输入');\nlog('不该到这里');", done::incrementAndGet);
        AlertDialog dialog = ScriptRunTest.dialogShowing(null);
        ScriptEngine.stopScript("ask");
        ScriptRunTest.waitFor(() -> done.get() == 1);
        assertFalse(dialog.isShowing());
        assertFalse(ScriptRunTest.lines().contains("📝 不该到这里"));
        assertTrue(ScriptRunTest.lines().contains("⚠️ 脚本已停止: 提问"));
    }

    @Test
    public void stopEndsAWaitForAnHttpReplyAndAShellCommand() throws Exception {
        // arrived signals that the request reached the handler; hold keeps the handler from
        // replying until the finally block.
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch hold = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow", ex -> {
            arrived.countDown();
            try { hold.await(); } catch (InterruptedException ignored) { }
            ex.close();
        });
        // A cached pool keeps the blocked handler off the server's dispatch thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        try {
            AtomicInteger done = new AtomicInteger();
            service.runScript("http", "慢请求", "httpGet('http://127.0.0.1:" + server.getAddress().getPort()
                    + "/slow');\nlog('请求之后');", done::incrementAndGet);
            service.runScript("sh", "慢命令", "shell('sleep 60');\nlog('命令之后');", done::incrementAndGet);
            // stopAll is issued only once the HTTP request is in flight; the shell script is not
            // awaited and may still be starting.
            ScriptRunTest.waitFor(() -> arrived.getCount() == 0);
            ScriptEngine.stopAll();
            ScriptRunTest.waitFor(() -> done.get() == 2);
            List<String> lines = ScriptRunTest.lines();
            assertFalse(lines.toString(), lines.contains("📝 请求之后") || lines.contains("📝 命令之后"));
            assertTrue(lines.toString(), lines.contains("⚠️ 脚本已停止: 慢请求") && lines.contains("⚠️ 脚本已停止: 慢命令"));
        } finally {
            // Releases the blocked handler before the server is stopped.
            hold.countDown();
            server.stop(0);
        }
    }
}
