/*
 * An uncaught exception on a named thread, under BrateDexApp, should leave exactly one file in
 * files/crash. The file has Thread and Crash Time header lines, then a blank line, then the stack
 * trace. CrashLogActivity lists the file on its crash tab and opens it in a dialog.
 * BackgroundTaskRunnable(2, app) posts it to StubServerRule's server, which appends a line to
 * crash-reports.jsonl. The file name is recorded in crash_uploaded, so a second run sends nothing
 * more.
 */
package com.bratedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/** Issue 8 job 4: a crash is written by the app's handler, listed, opened and uploaded to the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BrateDexApp.class)
public class CrashReportTest {
    @Rule
    public StubServerRule server = new StubServerRule("freeDailyRuns=10\n");

    /**
     * Depth-first search for a TextView whose whole text equals the given string; unlike a
     * visibility-aware walk, hidden views count too.
     */
    static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void crashIsWrittenListedOpenedAndUploaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The exception escapes run, so the thread's uncaught-exception handling runs while the
        // thread dies, and join returns only after that.
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom from test");
        }, "worker-7");
        t.start();
        t.join();
        File[] files = new File(app.getFilesDir(), "crash").listFiles();
        // Exactly one file is expected, so the crash folder must start empty for this test.
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertEquals("worker-7", ViewUtils.findHeaderValue(text, "Thread: "));
        // The time header has the form yyyy-MM-dd HH:mm:ss, for example 2000-01-01 12:00:00.
        assertTrue(ViewUtils.findHeaderValue(text, "Crash Time: ").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Headers and stack trace are separated by a blank line, and the trace starts with the
        // exception's toString.
        assertTrue(text.contains("\n\njava.lang.IllegalStateException: boom from test"));

        CrashLogActivity a = Robolectric.buildActivity(CrashLogActivity.class).setup().get();
        a.findViewById(R.id.tab_crash).performClick();
        assertEquals(1, a.logs.size());
        assertTrue(a.logs.get(0).detailLabel.startsWith("java.lang.IllegalStateException: boom from test"));
        RecyclerView rv = a.findViewById(R.id.recycler_crash_logs);
        // Measuring with 0 (an UNSPECIFIED spec) and laying out by hand makes the RecyclerView
        // bind its rows, so position 0 has a view holder to click.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(hasText(viewer.getWindow().getDecorView(), "崩溃详情"));

        // What BrateDexApp starts on its crash-report thread: sends the pending file and marks it sent.
        new BackgroundTaskRunnable(2, app).run();
        // Runs anything the upload posted back to the main thread before the preference check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("bratedex_settings", 0).getStringSet("crash_uploaded", Collections.emptySet())
                .contains(files[0].getName()));
        // dataDir is where the stub server keeps what it received.
        String reports = new String(Files.readAllBytes(new File(server.dataDir, "crash-reports.jsonl").toPath()), StandardCharsets.UTF_8);
        assertTrue(reports.contains("\"thread\":\"worker-7\""));
        assertTrue(reports.contains("boom from test"));
        // A sent file is not sent again.
        int lines = reports.split("\n").length;
        new BackgroundTaskRunnable(2, app).run();
        reports = new String(Files.readAllBytes(new File(server.dataDir, "crash-reports.jsonl").toPath()), StandardCharsets.UTF_8);
        assertEquals(lines, reports.split("\n").length);
    }
}
