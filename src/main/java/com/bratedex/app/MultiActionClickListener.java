/*
 * Handles dialog button clicks for several screens; kind selects the action and the type that
 * target is cast to. Kind 0 passes a latch to the script bridge, 1 deletes log files for the
 * current CrashLogActivity tab, and 2 creates a script or opens a folder-name dialog in
 * MainActivity. Kind 3 opens the login screen, and any other kind logs out from ProfileActivity.
 */
package com.bratedex.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;


import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

public final class MultiActionClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public MultiActionClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                // For kind 0 the target must be a CountDownLatch, and the dialog and the button
                // index go to the bridge unchanged.
                ScriptEngine.Bridge.onAlertDismissed((CountDownLatch) target, dialog, which);
                return;
            case 1:
                CrashLogActivity crashLogActivity = (CrashLogActivity) target;
                // Tab 0 deletes the files inside the script_logs directory under the app's
                // external files directory. Any other tab deletes the files in every directory
                // returned by listCrashDirs. The directories themselves are left in place, and the
                // result of each delete is not checked.
                if (crashLogActivity.currentTab == 0) {
                    File logDir = new File(crashLogActivity.getExternalFilesDir(null), "script_logs");
                    if (logDir.exists()) {
                        File[] logFiles = logDir.listFiles();
                        if (logFiles != null) {
                            for (File logFile : logFiles) {
                                logFile.delete();
                            }
                        }
                    }
                } else {
                    Iterator it = ((ArrayList) crashLogActivity.listCrashDirs()).iterator();
                    while (it.hasNext()) {
                        File[] crashFiles = ((File) it.next()).listFiles();
                        if (crashFiles != null) {
                            int length = crashFiles.length;
                            for (int index = 0; index < length; index++) {
                                crashFiles[index].delete();
                            }
                        }
                    }
                }
                // The list, the adapter and the empty state are reset whichever tab was cleared,
                // even if some deletes failed.
                crashLogActivity.logs.clear();
                crashLogActivity.logAdapter.notifyDataSetChanged();
                crashLogActivity.updateEmptyState();
                Toast.makeText(crashLogActivity, "已清空", Toast.LENGTH_SHORT).show();
                return;
            case 2:
                MainActivity mainActivity = (MainActivity) target;
                // Item 0 creates a script from the built-in template in the current path and opens
                // the editor on its new id. Any other item opens the new-folder dialog.
                if (which == 0) {
                    mainActivity.openEditor(mainActivity.scriptManager.addScript("新脚本", "function main() {\n    toast('Hello BrateDex!');\n}\nmain();", mainActivity.currentPath).id, null);
                    return;
                }
                View nameInput = mainActivity.createDialogInput("文件夹名称");
                com.google.android.material.dialog.MaterialAlertDialogBuilder alertDialogBuilder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(mainActivity);
                alertDialogBuilder.setTitle("新建文件夹");
                View view = nameInput;
                // When createDialogInput has wrapped the input in a parent view, that parent is
                // shown in the dialog so the wrapper comes with it.
                if (nameInput.getParent() != null) {
                    view = (View) nameInput.getParent();
                }
                alertDialogBuilder.setView(view);
                alertDialogBuilder.setPositiveButton("创建", null);
                alertDialogBuilder.setNegativeButton("取消", null);
                androidx.appcompat.app.AlertDialog folderDialog = alertDialogBuilder.create();
                folderDialog.show();
                // The positive button is given no listener on the builder and gets its handler
                // only after show(), because getButton returns null before the dialog is shown. A
                // listener set directly on the button also skips the automatic dismiss that
                // builder buttons get.
                folderDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SharedClickListener(mainActivity, nameInput, folderDialog, 3));
                return;
            case 3:
                MembershipActivity membershipActivity = (MembershipActivity) target;
                membershipActivity.startActivity(new Intent(membershipActivity, LoginActivity.class));
                return;
            default:
                ProfileActivity profileActivity = (ProfileActivity) target;
                AccountManager accountManagerInstance = AccountManager.getInstance(profileActivity);
                // The server logout is sent only when a stored token exists; an empty token skips
                // the request.
                String token = accountManagerInstance.prefs.getString("account_token", "");
                if (!TextUtils.isEmpty(token)) {
                    // No callback: the answer is not waited for, the local logout below stands.
                    ApiClient.requestAsync("POST", "/api/logout", new com.google.gson.JsonObject(), token, null);
                }
                // The phone and token are removed locally whether or not a request was sent.
                accountManagerInstance.prefs.edit().remove("account_phone").remove("account_token").apply();
                profileActivity.refreshUi();
                Toast.makeText(profileActivity, "已退出登录", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
