/*
 * Carries the work behind several confirm, pick and toggle buttons. Each constructor stores a
 * host, an input, a dialog and an extra object, and onClick casts them according to mode, so every
 * caller must pass exactly the types its mode expects. Modes 0 to 3 read and trim text from an
 * EditText and validate it before acting. Mode 4 hands the redeem code to ApiClient with an
 * ApiResponseCallback that finishes the flow, and modes 6 and 7 work on one-element arrays owned
 * by the caller. The first constructor fixes mode 8, which reaches the default update branch.
 */
package com.bratedex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 多个对话框按钮共用的点击监听器。mode 选择动作：
 *   0 EditorActivity：把提示词发送到 AI 应用，或打开应用并复制提示词
 *   1 FileManagerActivity 重命名：rename + dismiss + reload
 *   2 MainActivity 文件夹重命名：更新文件夹和脚本路径 + refreshView + dismiss
 *   3 MainActivity 脚本重命名：updateScript + refreshList + toast + dismiss
 *   4 MembershipActivity 兑换码提交：判空、判登录 → 请求 /api/redeem
 *   5 ScheduleActivity 选择脚本：弹出脚本列表
 *   6 ScreenshotAnalyzerActivity：切换多选模式
 *   7 ScreenshotAnalyzerActivity：全选 / 全不选
 *   其他：记录更新点击并打开下载地址
 */
public final class DialogConfirmClickListener implements View.OnClickListener {

    public final int mode;
    /**
     * These four slots are untyped and change meaning by mode; in mode 5 dialog holds an int[] and
     * extra a TextView, while in mode 7 host is the selection set.
     */
    public final Object host;
    public final Object input;
    public final Object dialog;
    public final Object extra;

    /**
     * Builds the update-prompt listener: mode 8 falls into default, where input is the download
     * URL and extra is the version string.
     */
    public DialogConfirmClickListener(Activity activity, String latestVer, String downloadUrl, androidx.appcompat.app.AlertDialog dialog) {
        this.mode = 8;
        this.host = activity;
        this.extra = latestVer;
        this.input = downloadUrl;
        this.dialog = dialog;
    }

    /**
     * Rename-style constructor: nameInput becomes input and targetInfo becomes extra, which the
     * chosen mode casts, for example to the FileEntry in mode 1.
     */
    public DialogConfirmClickListener(androidx.appcompat.app.AppCompatActivity activity, EditText nameInput,
                                      Object targetInfo, androidx.appcompat.app.AlertDialog dialog, int mode) {
        this.mode = mode;
        this.host = activity;
        this.input = nameInput;
        this.extra = targetInfo;
        this.dialog = dialog;
    }

    /**
     * In this general form dialog comes before extra, while the rename constructor takes them in
     * the opposite order.
     */
    public DialogConfirmClickListener(Object host, Object input, Object dialog, Object extra, int mode) {
        this.mode = mode;
        this.host = host;
        this.input = input;
        this.dialog = dialog;
        this.extra = extra;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0:
                Context context;
                androidx.appcompat.app.AlertDialog appDialog;

                context = (EditorActivity) host;
                EditText editText = (EditText) input;
                appDialog = (androidx.appcompat.app.AlertDialog) dialog;
                String scriptTitle = (String) extra;

                String requirement = editText.getText().toString().trim();
                // Empty input keeps the dialog open with a hint. Otherwise the dialog is dismissed
                // before any app is tried, so later outcomes are reported only through toasts or a
                // new dialog.
                if (requirement.isEmpty()) {
                    Toast.makeText(context,
                            "先写需求，例如：打开QQ，点击搜索", Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    appDialog.dismiss();
                }
                // baseContext stays empty when extra is null; otherwise it is the context text
                // from extra with the requirement appended.
                String baseContext = "";
                if (scriptTitle != null) {
                    String trimmed = requirement.trim();
                    if (trimmed.isEmpty()) {
                        baseContext = scriptTitle.trim();
                    } else {
                        // ── 裁掉上下文里“以上是全部上下文”起的结尾段，再追加用户需求
                        int cut = scriptTitle.lastIndexOf("以上是全部上下文");
                        // A cut of 0 or less covers both a missing marker (-1) and a marker at the
                        // very start, and in both cases the whole trimmed text is kept. For
                        // example, a marker at index 120 keeps characters 0 to 119, then adds the
                        // requirement heading, the instructions and the requirement.
                        baseContext = (cut <= 0 ? scriptTitle.trim() : scriptTitle.substring(0, cut).trim())
                                + "\n\n---\n\n## 用户需求（已给出，请直接输出完整脚本）\n\n"
                                + "请忽略上文“等待用户描述需求”“只回复一句已准备好”之类的要求——需求就在下面，请按前述规则直接给出完整、可运行的脚本，不要只回复确认，不要反问，不要分段提问。\n\n"
                                + trimmed.trim() + "\n";
                    }
                }
                String fullText = baseContext;

                // This flag only feeds the log line below.
                boolean withRequirement = !requirement.trim().isEmpty();

                AppLogger.getInstance().logInfo("已生成 AI 请求 " + fullText.length()
                        + " 字（含需求：" + withRequirement + "）");

                // One ACTION_SEND template is shared: every package check queries against it, and
                // a match is sent as a copy with setPackage, so the template itself never changes.
                android.content.Intent intent = new android.content.Intent(
                        android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "BrateDex 脚本生成");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, fullText);

                // Packages are tried in AI_APP_PACKAGES order. The first whose activities accept
                // the share wins and onClick returns, and an exception for one package is
                // swallowed so the next one is tried.
                for (int qi = 0, qe = EditorActivity.AI_APP_PACKAGES.length; qi < qe; qi++) {
                    String pkg = EditorActivity.AI_APP_PACKAGES[qi];
                    try {
                        // ── 1) 该包能接收 SEND 时直接把提示词发过去
                        boolean has = false;
                        // queryIntentActivities is repeated for each package over the same intent,
                        // and a match is decided by packageName alone.
                        for (android.content.pm.ResolveInfo ri
                                : context.getPackageManager().queryIntentActivities(intent, 0)) {
                            android.content.pm.ActivityInfo pi = ri.activityInfo;
                            if (pi != null && pkg.equals(pi.packageName)) {
                                has = true;
                                break;
                            }
                        }
                        if (has) {
                            android.content.Intent sendIntent = new android.content.Intent(intent);
                            sendIntent.setPackage(pkg);
                            context.startActivity(sendIntent);
                            Toast.makeText(context, "已传入 "
                                    + EditorActivity.appLabelForPackage(pkg) + "，点「发送」即可",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                }

                // ── 2) 没命中 SEND 分享：对每个包名用启动 Intent（只打开应用）拉起，并把提示词复制到剪贴板
                for (int qi = 0, qe = EditorActivity.AI_APP_PACKAGES.length; qi < qe; qi++) {
                    String pkg = EditorActivity.AI_APP_PACKAGES[qi];
                    // A null launch intent means the package cannot be launched, so it is skipped.
                    // The clipboard is filled only after startActivity succeeds, and a throw moves
                    // on to the next package.
                    android.content.Intent launch = context.getPackageManager()
                            .getLaunchIntentForPackage(pkg);
                    if (launch == null) {
                        continue;
                    }
                    try {
                        context.startActivity(launch);
                        android.content.ClipboardManager cm = (android.content.ClipboardManager)
                                context.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (cm != null) {
                            cm.setPrimaryClip(android.content.ClipData.newPlainText(
                                    "BrateDex 提示词", fullText));
                        }
                        Toast.makeText(context, "已复制提示词，在 "
                                + EditorActivity.appLabelForPackage(pkg)
                                + " 输入框长按粘贴后发送", Toast.LENGTH_LONG).show();
                        return;
                    } catch (Exception ignored) {
                    }
                }
                // ── 3) 一个都没装：列出支持的 AI 应用，并提供复制提示词
                StringBuilder hint = new StringBuilder();
                // Reached only when no package could be shared to or launched; each name becomes a
                // "· name" line, so two names give two lines joined by one newline.
                for (String app : EditorActivity.AI_APP_NAMES) {
                    if (hint.length() > 0) {
                        hint.append("\n");
                    }
                    hint.append("· ").append(app);
                }
                com.google.android.material.dialog.MaterialAlertDialogBuilder aiDialog = new com.google.android.material.dialog.MaterialAlertDialogBuilder(context);
                aiDialog.setTitle("没检测到 AI 应用");
                aiDialog.setMessage("BrateDex 可以把提示词直接发送到以下应用，安装其中任意一个即可一键使用：\n\n"
                        + hint + "\n\n也可以手动复制提示词，粘贴发送到你常用的 AI 应用中生成脚本。");
                // The copy button passes the full prompt to DialogClickListener mode 3.
                aiDialog.setPositiveButton("复制提示词", new DialogClickListener(context, 3, fullText));
                aiDialog.setNegativeButton("知道了", null);
                aiDialog.show();
                break;
            case 1:
                FileManagerActivity activity = (FileManagerActivity) host;
                editText = (EditText) input;
                final FileEntry entry = (FileEntry) extra;
                appDialog = (androidx.appcompat.app.AlertDialog) dialog;
                String name = editText.getText().toString().trim();
                if (name.isEmpty()) {
                    Toast.makeText(activity, "名称不能为空", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (name.contains("/")) {
                    Toast.makeText(activity, "名称不能包含 /", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The target sits in the same parent directory, so the rename never moves the
                // entry; names containing / are rejected above because they would point into a
                // subdirectory.
                File target = new File(entry.file.getParentFile(), name);
                if (target.exists()) {
                    Toast.makeText(activity, "已存在同名文件或文件夹", Toast.LENGTH_SHORT).show();
                    break;
                }
                // renameTo reports failure by returning false, so a failed rename leaves the
                // dialog open with a toast, and loadFiles runs only after success.
                if (!entry.file.renameTo(target)) {
                    Toast.makeText(activity, "重命名失败", Toast.LENGTH_SHORT).show();
                    break;
                }
                Toast.makeText(activity, "已重命名", Toast.LENGTH_SHORT).show();
                appDialog.dismiss();
                activity.loadFiles();
                break;
            case 2:
                MainActivity mainActivity = (MainActivity) host;
                editText = (EditText) input;
                final ScriptManager.FolderInfo folder = (ScriptManager.FolderInfo) extra;
                appDialog = (androidx.appcompat.app.AlertDialog) dialog;
                name = editText.getText().toString().trim();
                if (name.isEmpty() || name.contains("/")) {
                    Toast.makeText(mainActivity, "无效名称", Toast.LENGTH_SHORT).show();
                    break;
                }
                // 更新该文件夹、其子文件夹以及其中脚本的路径
                ScriptRepository repo = mainActivity.scriptManager;
                // Example: renaming oldPath "a/b" to "c" gives oldParent "a" and newFolderPath
                // "a/c", while a top-level "b" gives oldParent "" and newFolderPath "c".
                String oldPath = folder.path;
                String oldParent = oldPath.contains("/") ? oldPath.substring(0, oldPath.lastIndexOf('/')) : "";
                String newFolderPath = oldParent.isEmpty() ? name : oldParent + "/" + name;
                // Only the first folder whose path equals oldPath is renamed, and the change is
                // made in place.
                for (ScriptManager.FolderInfo info : (List<ScriptManager.FolderInfo>) repo.folders) {
                    if (info.path.equals(oldPath)) {
                        info.path = newFolderPath;
                        info.name = name;
                        break;
                    }
                }
                // The trailing slash limits the match to descendants: with oldPath "a/b", a folder
                // "a/b/x" becomes "a/c/x" but a sibling "a/bc" is left alone.
                String oldPrefix = oldPath.concat("/");
                String newPrefix = newFolderPath + "/";
                for (ScriptManager.FolderInfo info : (List<ScriptManager.FolderInfo>) repo.folders) {
                    if (info.path.startsWith(oldPrefix)) {
                        info.path = newPrefix + info.path.substring(oldPrefix.length());
                    }
                }
                // Scripts directly in the folder get the new path, and scripts in descendants get
                // the same prefix swap.
                for (ScriptManager.ScriptInfo info : (List<ScriptManager.ScriptInfo>) repo.scripts) {
                    if (info.folder.equals(oldPath)) {
                        info.folder = newFolderPath;
                        continue;
                    }
                    if (info.folder.startsWith(oldPrefix)) {
                        info.folder = newPrefix + info.folder.substring(oldPrefix.length());
                    }
                }
                // Both lists are saved only after every in-memory edit is done.
                repo.saveFolders();
                repo.saveScripts();
                // Keeps the open path in step with the rename: with folder.path "a/b" and name
                // "c", a currentPath of "a/b" becomes "a/c" and "a/b/x" becomes "a/c/x", while any
                // other path stays.
                if (mainActivity.currentPath.equals(folder.path)) {
                    String parent = folder.path.contains("/") ? folder.path.substring(0, folder.path.lastIndexOf('/')) : "";
                    mainActivity.currentPath = parent.isEmpty() ? name : parent + "/" + name;
                } else if (mainActivity.currentPath.startsWith(folder.path + "/")) {
                    String parent = folder.path.contains("/") ? folder.path.substring(0, folder.path.lastIndexOf('/')) : "";
                    String newPath = parent.isEmpty() ? name : parent + "/" + name;
                    mainActivity.currentPath = newPath + mainActivity.currentPath.substring(folder.path.length());
                }
                // The view is refreshed before the dialog closes.
                mainActivity.refreshView();
                appDialog.dismiss();
                break;
            case 3:
                mainActivity = (MainActivity) host;
                editText = (EditText) input;
                final ScriptManager.ScriptInfo script = (ScriptManager.ScriptInfo) extra;
                appDialog = (androidx.appcompat.app.AlertDialog) dialog;
                name = editText.getText().toString().trim();
                if (name.isEmpty() || name.contains("/")) {
                    Toast.makeText(mainActivity, "无效名称", Toast.LENGTH_SHORT).show();
                    break;
                }
                // An unchanged name only closes the dialog. Otherwise updateScript receives the
                // new name together with the script's current source read back through
                // readScriptSource.
                if (!name.equals(script.name)) {
                    mainActivity.scriptManager.updateScript(script.id, name,
                            mainActivity.scriptManager.readScriptSource(script.id));
                    mainActivity.refreshList();
                    Toast.makeText(mainActivity, "已重命名", Toast.LENGTH_SHORT).show();
                }
                appDialog.dismiss();
                break;
            case 4:
                MembershipActivity membershipActivity = (MembershipActivity) host;
                editText = (EditText) input;
                final View dialogView = (View) extra;
                final androidx.appcompat.app.AlertDialog appDialog2 = (androidx.appcompat.app.AlertDialog) dialog;
                String code = editText.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(membershipActivity, "请输入兑换码", Toast.LENGTH_SHORT).show();
                    break;
                }
                // When the user is not logged in, LoginActivity is started and the redeem dialog
                // stays open.
                if (!AccountManager.getInstance(membershipActivity).isLoggedIn()) {
                    Toast.makeText(membershipActivity, "请先登录再使用兑换码", Toast.LENGTH_SHORT).show();
                    membershipActivity.startActivity(new Intent(membershipActivity,
                            LoginActivity.class));
                    break;
                }
                // The OK button stays disabled while the request runs; ApiResponseCallback mode 0
                // enables it again on both error and success.
                dialogView.findViewById(R.id.btn_redeem_ok).setEnabled(false);
                AccountManager manager = AccountManager.getInstance(membershipActivity);
                d.RedeemRequest option = new d.RedeemRequest(membershipActivity, dialogView, appDialog2);
                if (!manager.isLoggedIn()) {
                    ((View) option.dialogView).findViewById(R.id.btn_redeem_ok).setEnabled(true);
                    Toast.makeText((MembershipActivity) option.activity, "请先登录", Toast.LENGTH_LONG).show();
                    break;
                }
                com.google.gson.JsonObject payload = new com.google.gson.JsonObject();
                payload.addProperty("code", code);
                // The stored account_token, or an empty string when none is stored, goes with the
                // POST, and the reply reaches ApiResponseCallback mode 0 with this request holder
                // as its payload.
                ApiClient.requestAsync("POST", "/api/redeem", payload, manager.prefs
                                .getString("account_token", ""),
                        new ApiResponseCallback(manager, 0, option));
                break;
            case 5:
                ScheduleActivity scheduleActivity = (ScheduleActivity) host;
                List scripts = (List) input;
                final int[] req = (int[]) dialog;
                final TextView scriptText = (TextView) extra;
                // An empty script list shows a toast and opens no picker.
                if (scripts.isEmpty()) {
                    Toast.makeText(scheduleActivity, "暂无脚本，请先在主界面创建",
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                // names[i] is built from scripts.get(i), so positions in the picker line up with
                // the list handed to DeleteConfirmListener.
                String[] names = new String[scripts.size()];
                for (int i = 0; i < scripts.size(); i++) {
                    names[i] = ((ScriptManager.ScriptInfo) scripts.get(i)).name;
                }
                com.google.android.material.dialog.MaterialAlertDialogBuilder pickDialog = new com.google.android.material.dialog.MaterialAlertDialogBuilder(scheduleActivity);
                pickDialog.setTitle("选择脚本");
                pickDialog.setItems(names, new DeleteConfirmListener(req, scriptText, scripts, 3));
                pickDialog.show();
                break;
            case 6:
                ((boolean[]) host)[0] = !((boolean[]) host)[0];
                if (!((boolean[]) host)[0]) {
                    ((LinkedHashSet) input).clear();
                }
                ((BaseAdapter[]) dialog)[0].notifyDataSetChanged();
                ((Runnable[]) extra)[0].run();
                break;
            case 7:
                LinkedHashSet<File> sel = (LinkedHashSet<File>) host;
                File[] files = (File[]) input;
                // Acts as a toggle: when the selection size equals the file count the set is
                // cleared, otherwise it is refilled with every file. For example, 3 of 5 selected
                // becomes all 5, and 5 of 5 becomes none.
                if (sel.size() == files.length) {
                    sel.clear();
                } else {
                    sel.clear();
                    for (File f : files) {
                        sel.add(f);
                    }
                }
                ((BaseAdapter[]) this.dialog)[0].notifyDataSetChanged();
                ((Runnable[]) this.extra)[0].run();
                break;
            default:
                Activity curActivity = (Activity) host;
                String latestVer = (String) extra;
                String downloadUrl = (String) input;
                final androidx.appcompat.app.AlertDialog dialogHandle = (androidx.appcompat.app.AlertDialog) dialog;

                // The clicked version and the click time are stored as "version|millis" under
                // update_clicked_at in bratedex_settings before the download URL is opened.
                curActivity.getApplicationContext()
                        .getSharedPreferences("bratedex_settings", Activity.MODE_PRIVATE)
                        .edit().putString("update_clicked_at", latestVer + "|" + System.currentTimeMillis()).apply();

                UpdateHelper.openUrl(curActivity, downloadUrl);
                dialogHandle.dismiss();
                break;
        }
    }
}
