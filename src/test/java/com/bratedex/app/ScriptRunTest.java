/*
 * Runs scripts through a Robolectric-built DeviceService and checks the log lines, toasts, log
 * file, dialogs and bridge functions they produce. Each test builds a fresh service after clearing
 * the AppLogger and ScriptRepository singletons. It then starts a script through runScript, either
 * directly or via the editor's run button, and polls with waitFor, which idles the main looper so
 * work the script thread posts there can run. After each test, stopAndJoin stops every engine and
 * joins its thread. The static helpers stopAndJoin, waitFor, lines and dialogShowing are also used
 * by ScriptStopTest.
 */
package com.bratedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 1 and 4: a script run through DeviceService as the list, the editor and schedules start it. */
@RunWith(RobolectricTestRunner.class)
public class ScriptRunTest {
    DeviceService service;
    /**
     * Counts completion callbacks; tests expect exactly one, so the callback must not fire twice
     * for a run.
     */
    final AtomicInteger finished = new AtomicInteger();

    @Before
    public void startService() {
        // Clearing both singletons gives each test an empty log and script store; startCommand(0,
        // 1) delivers onStartCommand with start id 1.
        AppLogger.instance = null;
        ScriptRepository.instance = null;
        service = Robolectric.buildService(DeviceService.class).create().startCommand(0, 1).get();
    }

    @After
    public void stopAll() throws InterruptedException {
        // Cleared so no later test sees this test's activity as the front one.
        BrateDexApp.currentActivity = null;
        stopAndJoin();
    }

    /** Stops every script and waits for its thread, so no late log line reaches the next test. */
    static void stopAndJoin() throws InterruptedException {
        // The 30-second join bounds the wait if a thread ignores stop; the idle afterwards drains
        // main-looper work posted by the ending runs.
        for (ScriptEngine.RunningInfo ri : ScriptEngine.getRunningScripts().values()) {
            ri.engine.stop();
            ri.engine.thread.join(30000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls cond every 10 ms for up to 30 seconds and fails with "timed out" after that. Each pass
     * idles the main looper because toasts, dialogs and panel updates only appear once their
     * posted work runs.
     */
    static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // A final idle drains work posted after cond turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Assumes finished is still 0, so each test calls run at most once.
     */
    void run(String id, String name, String code) {
        service.runScript(id, name, code, finished::incrementAndGet);
        waitFor(() -> finished.get() == 1);
    }

    /**
     * Joins label and message with a space: label "📝" and message "你好 {\"a\":1}" become "📝 你好
     * {\"a\":1}".
     */
    static List<String> lines() {
        List<String> out = new ArrayList<>();
        for (LogEntry e : AppLogger.getInstance().getEntries()) out.add(e.label + " " + e.message);
        return out;
    }

    @Test
    public void runLogsToastsWritesLogFileAndFinishesOnce() throws Exception {
        run("s1", "日志测试", "log('你好', {a: 1});\ntoast('完成');\nvar x = 2;");
        List<String> lines = lines();
        assertTrue(lines.toString(), lines.contains("ℹ️ 开始执行: 日志测试"));
        assertTrue(lines.toString(), lines.contains("📝 你好 {\"a\":1}"));
        assertTrue(lines.toString(), lines.contains("💬 toast: 完成"));
        // The end line must be the last entry, so nothing may be logged after the run finishes.
        assertTrue(lines.toString(), lines.get(lines.size() - 1).startsWith("ℹ️ 脚本已结束: 日志测试 (耗时 "));
        assertEquals("完成", ShadowToast.getTextOfLatestToast());
        assertTrue(ScriptEngine.getRunningScripts().isEmpty());
        // Name pattern is log_, 8 digits, _, 6 digits, _, the script name, .txt; exactly one such
        // file must exist.
        File[] logs = new File(service.getExternalFilesDir(null), "script_logs")
                .listFiles((dir, n) -> n.matches("log_\\d{8}_\\d{6}_日志测试\\.txt"));
        assertEquals(1, logs.length);
        String text = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("脚本: 日志测试\n"));
        assertTrue(text, text.contains("] 📝 你好 {\"a\":1}\n"));
        assertTrue(text, text.contains("] ℹ️ 脚本已结束: 日志测试"));
        // Gives a stray second completion callback time to arrive before checking that finish
        // fired only once.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, finished.get());
    }

    @Test
    public void runFromTheEditorShowsTheOutputInItsLogPanel() {
        // The script must be in the repository because the editor is opened by its id through the
        // script_id extra.
        ScriptManager.ScriptInfo s = ScriptRepository.getInstance(service).addScript("编辑器运行", "log('来自编辑器');", "");
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
                new Intent(service, EditorActivity.class).putExtra("script_id", s.id)).setup().get();
        editor.findViewById(R.id.btn_run_editor).performClick();
        // The editor's logText panel is checked separately, because it fills only after
        // main-looper work runs.
        waitFor(() -> lines().stream().anyMatch(l -> l.startsWith("ℹ️ 脚本已结束: 编辑器运行")));
        assertTrue(lines().toString(), lines().contains("📝 来自编辑器"));
        waitFor(() -> editor.logText.getText().toString().contains("来自编辑器"));
    }

    @Test
    public void scriptErrorEndsRunWithItsLine() {
        run("s2", "出错", "log('a');\nvar o = null;\nnoSuchFunction(o);\nlog('b');");
        List<String> lines = lines();
        assertTrue(lines.toString(), lines.contains("📝 a"));
        assertFalse(lines.contains("📝 b"));
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("❌ [出错] 第 3 行: ReferenceError")));
        assertEquals(1, finished.get());
    }

    @Test
    public void promptConfirmAndAlertWaitForTheUser() {
        // Dialogs need a front activity to attach to.
        Activity front = Robolectric.buildActivity(MainActivity.class).setup().get();
        BrateDexApp.currentActivity = front; // what BrateDexApp's lifecycle callback records
        // The script thread blocks on prompt, confirm and alert in turn until the test clicks each
        // dialog's button.
        service.runScript("s3", "对话框", "var n = prompt('名字?', '默认');\nlog('名字=' + n);\n"
                + "log('ok=' + confirm('继续?'));\nalert('完了');\nlog('结束');", finished::incrementAndGet);
        // Passing the previous dialog to each later call makes it wait for a new dialog rather
        // than returning the old one.
        AlertDialog prompt = dialogShowing(null);
        EditText input = (EditText) shadowOf(prompt).getView();
        assertEquals("默认", input.getText().toString());
        input.setText("小明");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog confirm = dialogShowing(prompt);
        assertEquals("继续?", shadowOf(confirm).getMessage().toString());
        // Choosing the negative button makes confirm return false, giving "ok=false".
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlertDialog alert = dialogShowing(confirm);
        assertEquals("完了", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> finished.get() == 1);
        List<String> lines = lines();
        assertTrue(lines.toString(), lines.contains("💬 prompt: 名字? → 小明"));
        assertTrue(lines.toString(), lines.contains("📝 名字=小明"));
        assertTrue(lines.toString(), lines.contains("📝 ok=false"));
        assertTrue(lines.toString(), lines.contains("📝 结束"));
    }

    /**
     * Returns the latest alert dialog once one is showing and differs from previous. The one-slot
     * array lets the lambda hand back the match.
     */
    static AlertDialog dialogShowing(AlertDialog previous) {
        AlertDialog[] seen = new AlertDialog[1];
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d != previous && d.isShowing()) seen[0] = d;
            return seen[0] != null;
        });
        return seen[0];
    }

    @Test
    public void httpFilesOtherScriptsAndShell() throws Exception {
        // Port 0 takes a free port. The handler replies "METHOD X-Test body": a GET with X-Test g
        // and an empty body returns "GET g ", logged as "📝 true 200 GET g ".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            byte[] in = ex.getRequestBody().readAllBytes();
            byte[] out = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Test") + " "
                    + new String(in, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
        ScriptRepository store = ScriptRepository.getInstance(service);
        // Both helper scripts are stored first so runScriptArgs and require can find them by name.
        store.addScript("加法", "return getScriptArg('a') + getScriptArg('b');", "");
        store.addScript("工具", "exports.twice = function (x) { return x * 2; };", "");
        try {
            run("s4", "综合", "var r = httpGet('" + url + "', {'X-Test': 'g'});\nlog(r.ok, r.status, r.body);\n"
                    + "log(httpReq({url: '" + url + "', method: 'post', body: {k: 1}, headers: {'X-Test': 'p'}}).body);\n"
                    + "log(httpReq({url: '" + url + "', headers: {'X-Test': 'h'}}).body, new Error('e1'));\n"
                    + "log(httpGet('http://127.0.0.1:1/none').ok);\n"
                    + "var d = httpDownload('" + url + "', 'dl/x.txt', {'X-Test': 'd'});\nlog(d.ok, d.size, readFile('dl/x.txt'));\n"
                    + "var u = httpUpload('" + url + "', 'dl/x.txt', {'X-Test': 'u'});\n"
                    + "log(u.ok, u.body.indexOf('POST u ') == 0, u.body.indexOf('filename=\"x.txt\"') > 0, u.body.indexOf('GET d ') > 0);\n"
                    + "writeFile('d/a.txt', '一');\nappendFile('d/a.txt', '二');\n"
                    + "log(readFile('d/a.txt'), fileExists('d/a.txt'), listFiles(filesDir() + '/d'));\n"
                    + "log(deleteFile('d'), fileExists('d/a.txt'), readFile('d/a.txt'));\n"
                    + "var s = runScriptArgs('加法', {a: 2, b: 3});\nlog(s.ok, s.value);\n"
                    + "log(runScript('没有').ok);\nlog(require('工具').twice(21));\n"
                    + "log(JSON.stringify(shell('echo hi; echo err 1>&2')));\n"
                    + "var n = randomBetween(5, 7);\nlog(n >= 5 && n <= 7);\nsetClip('剪贴板');\nlog(getClip());");
        } finally {
            // Stopped even when run fails or times out.
            server.stop(0);
        }
        List<String> lines = lines();
        assertTrue(lines.toString(), lines.contains("📝 true 200 GET g "));
        assertTrue(lines.toString(), lines.contains("📝 POST p {\"k\":1}"));
        // httpReq with no method sends GET, so the body "GET h " plus the separating space before
        // "Error: e1" yields two spaces.
        assertTrue(lines.toString(), lines.contains("📝 GET h  Error: e1"));
        // Nothing serves port 1, so the request fails and ok is false.
        assertTrue(lines.toString(), lines.contains("📝 false"));
        // 6 is the byte length of the downloaded body "GET d ".
        assertTrue(lines.toString(), lines.contains("📝 true 6 GET d "));
        // The upload is a POST carrying filename "x.txt" whose content is the downloaded "GET d ".
        assertTrue(lines.toString(), lines.contains("📝 true true true true"));
        assertTrue(lines.toString(), lines.contains("📝 一二 true [\"a.txt\"]"));
        // After deleteFile removes directory d, fileExists is false and readFile of the missing
        // file gives null.
        assertTrue(lines.toString(), lines.contains("📝 true false null"));
        // runScriptArgs passes a=2 and b=3, so the returned value is 5.
        assertTrue(lines.toString(), lines.contains("📝 true 5"));
        assertTrue(lines.toString(), lines.contains("📝 42"));
        // The shell result reports stdout and stderr separately, without their trailing newlines,
        // and exit code 0.
        assertTrue(lines.toString(), lines.contains("📝 {\"ok\":true,\"code\":0,\"output\":\"hi\",\"error\":\"err\"}"));
        assertTrue(lines.toString(), lines.contains("📝 剪贴板"));
        assertFalse(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("❌")));
        // A repeat start command with a null intent must still return START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
    }
}
