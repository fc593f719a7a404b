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

/**
 * One dialog listener for five actions chosen by kind. target is cast to the type that kind
 * expects, so a mismatched pair throws ClassCastException.
 */
public final class MultiActionClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public MultiActionClickListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        boolean z;
        int i2 = this.kind;
        Object obj = this.target;
        switch (i2) {
            case 0:
                ScriptEngine.Bridge.onAlertDismissed((CountDownLatch) obj, dialogInterface, i);
                return;
            case 1:
                CrashLogActivity crashLogActivity = (CrashLogActivity) obj;
                // Tab 0 clears the script_logs directory, and other tabs clear every crash
                // directory. Only files directly inside are deleted, failed deletes are ignored,
                // and the directories themselves remain.
                if (crashLogActivity.currentTab == 0) {
                    File file = new File(crashLogActivity.getExternalFilesDir(null), "script_logs");
                    if (file.exists()) {
                        File[] listFiles = file.listFiles();
                        if (listFiles != null) {
                            for (File file2 : listFiles) {
                                file2.delete();
                            }
                        }
                    }
                } else {
                    Iterator it = ((ArrayList) crashLogActivity.listCrashDirs()).iterator();
                    while (it.hasNext()) {
                        File[] listFiles2 = ((File) it.next()).listFiles();
                        if (listFiles2 != null) {
                            int length = listFiles2.length;
                            for (int i3 = 0; i3 < length; i3++) {
                                listFiles2[i3].delete();
                            }
                        }
                    }
                }
                // The in-memory list, adapter and empty state are reset even if some deletes
                // failed.
                crashLogActivity.logs.clear();
                crashLogActivity.logAdapter.notifyDataSetChanged();
                crashLogActivity.updateEmptyState();
                Toast.makeText(crashLogActivity, "已清空", 0).show();
                return;
            case 2:
                MainActivity mainActivity = (MainActivity) obj;
                // Item 0 creates a script with a starter body in the current folder and opens it.
                // Any other item asks for a folder name.
                if (i == 0) {
                    mainActivity.openEditor(mainActivity.scriptManager.addScript("新脚本", "function main() {\n    toast('Hello BrateDex!');\n}\nmain();", mainActivity.currentPath).id, null);
                    return;
                }
                View viewCreateDialogInput = mainActivity.createDialogInput("文件夹名称");
                com.google.android.material.dialog.MaterialAlertDialogBuilder alertDialogBuilder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(mainActivity);
                alertDialogBuilder.setTitle("新建文件夹");
                View view = viewCreateDialogInput;
                // When the input already has a parent, that parent is passed to the dialog in
                // place of the input.
                z = viewCreateDialogInput.getParent() != null;
                if (z) {
                    view = (View) viewCreateDialogInput.getParent();
                }
                alertDialogBuilder.setView(view);
                // Both buttons start with null listeners. The create listener is attached after
                // show(), once the dialog's views exist.
                alertDialogBuilder.setPositiveButton("创建", null);
                alertDialogBuilder.setNegativeButton("取消", null);
                androidx.appcompat.app.AlertDialog appDialogA = alertDialogBuilder.create();
                appDialogA.show();
                appDialogA.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new CreateFolderListener(mainActivity, viewCreateDialogInput, appDialogA, 3));
                return;
            case 3:
                MembershipActivity membershipActivity = (MembershipActivity) obj;
                membershipActivity.getClass();
                membershipActivity.startActivity(new Intent(membershipActivity, LoginActivity.class));
                return;
            default:
                ProfileActivity profileActivity = (ProfileActivity) obj;
                profileActivity.getClass();
                AccountManager accountManagerInstance = AccountManager.getInstance(profileActivity);
                // A logout request is sent only if a token is stored. The phone and token are
                // removed locally without waiting for the request to finish.
                String string = accountManagerInstance.prefs.getString("account_token", "");
                if (!TextUtils.isEmpty(string)) {
                    // No callback: the answer is not waited for, the local logout below stands.
                    ApiClient.requestAsync("POST", "/api/logout", new com.google.gson.JsonObject(), string, null);
                }
                accountManagerInstance.prefs.edit().remove("account_phone").remove("account_token").apply();
                profileActivity.refreshUi();
                Toast.makeText(profileActivity, "已退出登录", 0).show();
                return;
        }
    }
}
