/*
 * Lists log files in two tabs, script logs and crash logs, and writes the crash reports that the
 * crash tab reads back. Each loadTab call rebuilds the shared logs list from disk. Script logs
 * come from one external folder, and crash logs come from the internal and external crash folders
 * returned by listCrashDirs. For each file, only the head is read through readFileHead to find a
 * detail label, and formatLogTime turns the file name into a readable time. writeCrashFile names
 * its files with the stamp that formatLogTime parses, and updateEmptyState then switches between
 * the list, the empty view and the clear-all button.
 */
package com.bratedex.app;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class CrashLogActivity extends AppCompatActivity {

    public RecyclerView recyclerView;
    public LogListAdapter logAdapter;
    /**
     * Rebuilt by each loadTab call, which clears it, refills it and then reports the change to the
     * adapter; the field is final, so the list object itself never changes.
     */
    public final ArrayList<FileInfo> logs = new ArrayList<>();
    public View emptyView;
    /**
     * 0 means the script tab; loadTab treats any other value as the crash tab.
     */
    public int currentTab = 0;
    public TextView scriptTab, crashTab;
    public View scriptIndicator, crashIndicator;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash_log);

        // Clears the light-status-bar flag so the status-bar icons are drawn light over the dark
        // bar colour set next.
        getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(0xFF2D2D2D);

        // The integer given to each LogClickListener is what tells the four views apart: 0 on
        // back, 1 on clear all, 2 on the script tab, 3 on the crash tab.
        findViewById(R.id.btn_back).setOnClickListener(new LogClickListener(this, 0));
        findViewById(R.id.btn_clear_all).setOnClickListener(new LogClickListener(this, 1));
        // Stays hidden until updateEmptyState, which runs at the end of loadTab, finds at least
        // one log.
        findViewById(R.id.btn_clear_all).setVisibility(View.GONE);

        scriptTab = findViewById(R.id.tab_script);
        crashTab = findViewById(R.id.tab_crash);
        scriptIndicator = findViewById(R.id.indicator_script);
        crashIndicator = findViewById(R.id.indicator_crash);
        scriptTab.setOnClickListener(new LogClickListener(this, 2));
        crashTab.setOnClickListener(new LogClickListener(this, 3));

        recyclerView = findViewById(R.id.recycler_crash_logs);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        emptyView = findViewById(R.id.empty_view);
        logAdapter = new LogListAdapter(this);
        recyclerView.setAdapter(logAdapter);

        // Opens on the script tab; loadTab uses the tab views, indicators and adapter assigned
        // above, so this call must come last.
        loadTab(0);
    }

    /**
     * Returns the internal crash folder first, then the external one, each only if it exists as a
     * directory; the external one is skipped when getExternalFilesDir returns null. An empty
     * result simply yields no crash entries.
     */
    public final ArrayList<File> listCrashDirs() {
        ArrayList<File> dirs = new ArrayList<>();
        File internal = new File(getFilesDir(), "crash");
        if (internal.exists() && internal.isDirectory()) dirs.add(internal);
        File ext = getExternalFilesDir(null);
        if (ext != null) {
            File extCrash = new File(ext, "crash");
            if (extCrash.exists() && extCrash.isDirectory()) dirs.add(extCrash);
        }
        return dirs;
    }

    /**
     * Selects a tab, restyles both tab headers and rebuilds logs from disk.
     */
    public final void loadTab(int tab) {
        currentTab = tab;
        if (tab == 0) {
            scriptTab.setTextColor(0xFFFFFFFF);
            crashTab.setTextColor(0xFF888888);
            scriptIndicator.setBackgroundColor(0xFF4FC1FF);
            crashIndicator.setBackgroundColor(0xFF333333);

            logs.clear();
            File scriptLogDir = new File(getExternalFilesDir(null), "script_logs");
            if (scriptLogDir.exists()) {
                File[] files = scriptLogDir.listFiles();
                if (files != null) {
                    // The script tab sorts the raw files with SharedComparator(2) before building
                    // entries, while the crash tab sorts the finished FileInfo list instead.
                    Arrays.sort(files, new SharedComparator(2));
                    for (File f : files) {
                        FileInfo info = new FileInfo();
                        info.file = f;
                        info.crashLog = false;
                        info.name = f.getName();
                        // Integer division rounds down, so a 1500-byte file shows 1 KB and
                        // anything under 1024 bytes shows 0.
                        info.sizeKb = f.length() / 1024;
                        info.timeLabel = formatLogTime(f.getName(), "log_");
                        String head = readFileHead(f);
                        String scriptName = "";
                        for (String line : head.split("\n")) {
                            // substring(4) drops exactly the four-character prefix matched here;
                            // only the first matching line within the file head counts, and no
                            // match leaves an empty label.
                            if (line.startsWith("脚本: ")) { scriptName = line.substring(4).trim(); break; }
                        }
                        info.detailLabel = scriptName;
                        info.iconRes = R.drawable.ic_crash_logs;
                        info.tintColor = 0xFF3F9ACC;
                        logs.add(info);
                    }
                }
            }
        } else {
            scriptTab.setTextColor(0xFF888888);
            crashTab.setTextColor(0xFFFFFFFF);
            scriptIndicator.setBackgroundColor(0xFF333333);
            crashIndicator.setBackgroundColor(0xFFFF5252);

            logs.clear();
            // Entries from both crash folders go into one list, so their order is set only by the
            // sort after the loop.
            for (File crashDir : listCrashDirs()) {
                File[] files = crashDir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        FileInfo info = new FileInfo();
                        info.file = f;
                        info.crashLog = true;
                        info.name = f.getName();
                        info.sizeKb = f.length() / 1024;
                        info.timeLabel = formatLogTime(f.getName(), "crash_");
                        String head = readFileHead(f);
                        String crashType = "";
                        for (String line : head.split("\n")) {
                            // The first line mentioning Exception or Error becomes the label; if
                            // it is longer than 60 characters it is cut to 60 plus an ellipsis, 63
                            // in all.
                            if (line.contains("Exception") || line.contains("Error")) { crashType = line.trim(); if (crashType.length() > 60) crashType = crashType.substring(0, 60) + "..."; break; }
                        }
                        info.detailLabel = crashType;
                        info.iconRes = android.R.drawable.ic_dialog_alert;
                        // Gray marks a file where no such line was found; red marks one that names
                        // an exception or error.
                        info.tintColor = crashType.isEmpty() ? 0xFF999999 : 0xFFFF5252;
                        logs.add(info);
                    }
                }
            }
            // The merged list from both folders is ordered with SharedComparator(1).
            Collections.sort(logs, new SharedComparator(1));
        }
        // logs was changed in place, so the RecyclerView is told to rebind everything before the
        // empty state is recomputed.
        logAdapter.notifyDataSetChanged();
        updateEmptyState();
    }

    // Reads at most the first 16 KB of the file as UTF-8.
    public static String readFileHead(File file) {
        // Any failure, including a missing file, returns a failure line followed by the exception
        // message instead of throwing, so callers scanning for labels see that text.
        try {
            try (FileInputStream fis = new FileInputStream(file)) {
                // Buffer size is the file length capped at 16384; the floor of 1 keeps the array
                // non-empty for a zero-length file, whose first read returns -1, so rd stays 0 and
                // the result is an empty string.
                int rl = (int) Math.min(16384L, Math.max(1L, file.length()));
                byte[] b = new byte[rl]; int rd = 0;
                // read may return fewer bytes than asked, so this loops until the buffer is full
                // or the stream ends; a multibyte character cut at the limit decodes as a
                // replacement character.
                while (rd < rl) {
                    int n = fis.read(b, rd, rl - rd);
                    if (n <= 0) break; rd += n;
                }
                return rd > 0 ? new String(b, 0, rd, "UTF-8") : "";
            }
        } catch (Exception e) { return "读取失败: " + e.getMessage(); }
    }

    /**
     * Expects the prefix, then 8 date digits, an underscore, 6 time digits and .txt, and gives
     * yyyy-MM-dd HH:mm:ss. replace removes every occurrence of the prefix and .txt, not only the
     * leading one, and anything past the 15-character stamp is cut off. If parsing throws, the raw
     * file name is returned.
     */
    public static String formatLogTime(String name, String prefix) {
        try {
            String str = name.replace(prefix, "").replace(".txt", "");
            if (str.length() > 15) str = str.substring(0, 15);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            Date d = sdf.parse(str);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(d);
        } catch (Exception e) { return name; }
    }

    /**
     * Called by the app's uncaught-exception handler: writes files/crash/crash_yyyyMMdd_HHmmss.txt,
     * a header block (the "Thread: " and "Crash Time: " lines the upload reads), a blank line, then
     * the stack trace. Returns the file, or null when it could not be written.
     */
    public static File writeCrashFile(Context context, Thread thread, Throwable error) {
        try {
            File dir = new File(context.getFilesDir(), "crash");
            // Returns null when the folder is missing and cannot be created; this is the internal
            // folder that listCrashDirs lists first.
            if (!dir.exists() && !dir.mkdirs()) return null;
            // One Date feeds both the file-name stamp and the header line, so the two always
            // agree; Locale.US keeps the digits in ASCII form whatever the device locale.
            Date now = new Date();
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(now);
            // The stamp has one-second resolution, so a second crash within the same second
            // replaces the earlier file, since FileOutputStream truncates it.
            File file = new File(dir, "crash_" + stamp + ".txt");
            StringBuilder sb = new StringBuilder();
            sb.append("Crash Time: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now)).append('\n');
            sb.append("Thread: ").append(thread == null ? "" : thread.getName()).append('\n');
            sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
            // The blank line ends the header, and the stack trace follows it.
            sb.append("Device: ").append((Build.MANUFACTURER + " " + Build.MODEL).trim()).append("\n\n");
            sb.append(android.util.Log.getStackTraceString(error));
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(sb.toString().getBytes("UTF-8"));
            }
            return file;
        } catch (Exception e) {
            // Any formatting or write failure is reported only as this null.
            return null;
        }
    }

    /**
     * Shows either the list or the empty view, never both, and shows the clear-all button only
     * when there is something to clear.
     */
    public final void updateEmptyState() {
        boolean empty = logs.isEmpty();
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_clear_all).setVisibility(empty ? View.GONE : View.VISIBLE);
    }

}
