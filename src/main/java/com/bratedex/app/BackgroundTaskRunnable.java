/*
 * Runs one of several small jobs chosen by actionKind, casting the single target object to
 * whatever that job needs. Most cases refresh or reset a piece of UI, and case 4 closes the
 * logger's writers. Case 2 reports crashes. It waits three seconds, then gathers crash_*.txt files
 * from the internal and external "crash" folders whose names are not yet in the "crash_uploaded"
 * preference set. It sorts them and posts up to three of them to /api/crash/report as JSON. Each
 * accepted file name is added to the preference set so later runs skip it.
 */
package com.bratedex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.view.View;
import android.widget.ScrollView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Pairs an action code with one untyped target, so a target of the wrong type for its case throws
 * ClassCastException inside run.
 */
public final class BackgroundTaskRunnable implements Runnable {
    /**
     * Values 0 to 9 select a case, and any other value falls through to the default branch.
     */
    public final int actionKind;
    public final Object target;

    public BackgroundTaskRunnable(int actionKind, Object target) {
        this.actionKind = actionKind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (actionKind) {
            case 0:
                ApiCatalog.selectTab(0, (List) target);
                return;
            case 1:
                ((ScrollView) target).scrollTo(0, 0);
                return;
            case 2: {
                // Uploads at most three crash files that have not been reported yet
                Context context = (Context) target;
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    // An interrupt during the three-second wait abandons the whole upload before
                    // any file or preference is touched.
                    return;
                }
                ArrayList<File> crashDirs = new ArrayList<>();
                File internalDir = new File(context.getFilesDir(), "crash");
                if (internalDir.isDirectory()) crashDirs.add(internalDir);
                File externalFilesDir = context.getExternalFilesDir(null);
                if (externalFilesDir != null) {
                    File externalDir = new File(externalFilesDir, "crash");
                    if (externalDir.isDirectory()) crashDirs.add(externalDir);
                }
                // With the default empty set nothing counts as uploaded yet, and the null check
                // below also covers a null return.
                Set<String> uploaded = context.getSharedPreferences("bratedex_settings", Context.MODE_PRIVATE).getStringSet("crash_uploaded", Collections.emptySet());
                ArrayList<File> toUpload = new ArrayList<>();
                for (File dir : crashDirs) {
                    File[] listFiles = dir.listFiles();
                    if (listFiles == null) {
                        continue;
                    }
                    for (File f : listFiles) {
                        if (f.isFile()) {
                            String name = f.getName();
                            if (name.startsWith("crash_") && name.endsWith(".txt")
                                    && (uploaded == null || !uploaded.contains(name))) {
                                toUpload.add(f);
                            }
                        }
                    }
                }
                // SharedComparator(3) sets the order, which decides which three files go first
                // when more are pending.
                Collections.sort(toUpload, new SharedComparator(3));
                int uploadCount = 0;
                for (File crashFile : toUpload) {
                    // Only successful posts raise uploadCount, so empty or unreadable files do not
                    // use up the limit of three.
                    if (uploadCount >= 3) {
                        break;
                    }
                    String content = "";
                    try {
                        StringBuilder sb = new StringBuilder();
                        try (BufferedReader br = new BufferedReader(new FileReader(crashFile))) {
                            char[] buf = new char[4096];
                            // Reads 4096-char chunks until end of file or until at least 65536
                            // chars are buffered. A short read can overshoot, for example
                            // seventeen 4000-char reads give 68000 chars, which the next step cuts
                            // to 65536.
                            do {
                                int len = br.read(buf);
                                if (len <= 0) {
                                    break;
                                }
                                sb.append(buf, 0, len);
                            } while (sb.length() < 65536);
                        }
                        content = sb.length() > 65536 ? sb.substring(0, 65536) : sb.toString();
                    } catch (Exception e2) {
                        // A read failure leaves content empty, so the file is skipped without
                        // being marked and is tried again on a later run.
                        content = "";
                    }
                    if (content.isEmpty()) continue;

                    com.google.gson.JsonObject payload = new com.google.gson.JsonObject();
                    SharedPreferences appPrefs = context.getSharedPreferences("bratedex_settings", Context.MODE_PRIVATE);
                    // The install id is created once as a UUID with its dashes removed, then
                    // stored so every later report reuses it.
                    String installId = appPrefs.getString("install_id", "");
                    if (installId == null || installId.isEmpty()) {
                        installId = UUID.randomUUID().toString().replace("-", "");
                        appPrefs.edit().putString("install_id", installId).apply();
                    }
                    payload.addProperty("installId", installId);

                    String versionName = null;
                    PackageInfo pi = null;
                    try {
                        pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    } catch (Exception e3) {}
                    if (pi != null) versionName = pi.versionName;
                    payload.addProperty("versionName", versionName != null ? versionName : "");

                    PackageInfo pi2 = null;
                    try {
                        pi2 = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    } catch (Exception e4) {}
                    // A failed lookup reports 0. On API 28 and above the long version code is
                    // narrowed to int.
                    Integer versionCode = pi2 == null ? 0
                            : Build.VERSION.SDK_INT >= 28 ? (int) pi2.getLongVersionCode() : pi2.versionCode;
                    com.google.gson.JsonElement versionCodeElement = versionCode == null ? com.google.gson.JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(versionCode);
                    payload.add("versionCode", versionCodeElement);

                    payload.addProperty("android", "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
                    payload.addProperty("device", (Build.MANUFACTURER + " " + Build.MODEL).trim());
                    // Either header value is "" when its line is absent before the first blank
                    // line.
                    payload.addProperty("thread", ViewUtils.findHeaderValue(content, "Thread: "));
                    payload.addProperty("crashTime", ViewUtils.findHeaderValue(content, "Crash Time: "));

                    // Strip the header block so only the stack trace is sent
                    int sepIdx = content.indexOf("\n\n");
                    String stack;
                    if (sepIdx > 0 && content.substring(0, sepIdx).contains("Crash Time:")) {
                        String stackOnly = content.substring(sepIdx + 2).trim();
                        if (!stackOnly.isEmpty()) {
                            stack = stackOnly;
                        } else {
                            stack = content;
                        }
                    } else {
                        stack = content;
                    }
                    payload.addProperty("stack", stack);

                    // A null message counts as success. Any message stops the batch, so the
                    // remaining files wait for a later run.
                    String err = ApiClient.request("POST", "/api/crash/report", payload, null).message;
                    if (err == null) {
                        String fileName = crashFile.getName();
                        SharedPreferences appPrefs2 = context.getSharedPreferences("bratedex_settings", Context.MODE_PRIVATE);
                        // The set is read again here rather than reusing the earlier one, so names
                        // recorded earlier in this loop are kept. It is then copied before adding,
                        // because the set returned by getStringSet is not to be modified.
                        Set<String> uploadStrings = appPrefs2.getStringSet("crash_uploaded", Collections.emptySet());
                        if (uploadStrings == null) uploadStrings = Collections.emptySet();
                        LinkedHashSet<String> updated = new LinkedHashSet<>(uploadStrings);
                        updated.add(fileName);
                        // Drops names from the front of the iteration order until 500 remain. The
                        // name just added sits last and is kept.
                        while (updated.size() > 500) {
                            updated.remove(updated.iterator().next());
                        }
                        appPrefs2.edit().putStringSet("crash_uploaded", updated).apply();
                        uploadCount++;
                    } else {
                        break;
                    }
                }
                return;
            }
            case 3: {
                CropActivity activity = (CropActivity) target;
                activity.updateSizeText();
                return;
            }
            case 4: {
                String scriptId = (String) target;
                AppLogger logger = AppLogger.getInstance();
                // The writers are closed before the current file and the logFiles entry for scriptId
                // are dropped.
                logger.closeWriters();
                logger.currentFile.remove();
                logger.logFiles.remove(scriptId);
                return;
            }
            case 5:
                ((SyntaxHighlighter) target).highlightNow();
                return;
            case 6: {
                FileManagerActivity activity = (FileManagerActivity) target;
                activity.updateSelectionButtons();
                return;
            }
            case 7: {
                View button = (View) target;
                button.setAlpha(1.0f);
                return;
            }
            case 8: {
                ScheduleActivity activity = (ScheduleActivity) target;
                ScheduleAdapter adapter = activity.scheduleAdapter;
                adapter.tasks = activity.scheduleStore.getSortedTasks();
                adapter.notifyDataSetChanged();

                activity.updateEmptyState();
                activity.updateExpiredBanner();
                // Once the list and banners are refreshed, activity.refreshRunnable is queued
                // again on the activity's handler for 30 seconds later.
                activity.handler.postDelayed(activity.refreshRunnable, 30000L);
                return;
            }
            case 9: {
                SettingsActivity activity = (SettingsActivity) target;
                activity.refreshCaptureStatus();
                return;
            }
            default: {
                // The default case expects target to be an h4.DetectorCallback whose field screen holds the
                // SettingsActivity.
                SettingsActivity activity = (SettingsActivity) ((h4.DetectorCallback) target).screen;
                activity.refreshAccessibilityStatus();
                return;
            }
        }
    }
}
