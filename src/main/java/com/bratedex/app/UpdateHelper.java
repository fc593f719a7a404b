/*
 * Decides from stored remote settings whether the installed version must or may be updated, and
 * shows at most one update dialog. checkForUpdate compares the installed version name with the
 * remote minimum and latest versions via isVersionNewer and parseVersion, skips optional updates
 * that were ignored or whose update_clicked_at entry is under a week old, and records the shown
 * dialog in the static fields. saveRemoteConfig fills those settings and getFreeDailyRuns reads
 * the run quota from them.
 */
package com.bratedex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;


/**
 * Static helpers for the update prompt, version comparison and message formatting.
 * The static fields describe the single update dialog currently shown in the process.
 */
public abstract class UpdateHelper {
   public static AlertDialog updateDialog;
   public static Activity updateDialogActivity;
   public static boolean forceUpdate;
   public static String shownVersion = "";
   public static String shownUrl = "";

   /**
    * Does nothing for a null or finishing activity, or when the installed version name is
    * unavailable or empty, leaving nothing to compare.
    */
   public static void checkForUpdate(final Activity activity) {
      if (activity != null && !activity.isFinishing()) {
         String versionName;
         try {
            versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            if (versionName == null) {
               versionName = "";
            }
         } catch (Exception e) {
            versionName = "";
         }

         if (TextUtils.isEmpty(versionName)) {
            return;
         }

         String minVersion = activity.getApplicationContext().getSharedPreferences("bratedex_settings", Context.MODE_PRIVATE).getString("remote_min_version", "");
         String latestVersion = activity.getApplicationContext().getSharedPreferences("bratedex_settings", Context.MODE_PRIVATE).getString("remote_latest_version", "");
         // Forced means the installed version is below the minimum; optional is checked only when
         // not forced. Example: installed 1.2.0, minimum 1.1.0, latest 1.4.0 is optional.
         boolean forced = isVersionNewer(minVersion, versionName);
         boolean optional = forced ? false : isVersionNewer(latestVersion, versionName);
         if (!forced && !optional) {
            dismissUpdateDialog();
         } else {
            // The target becomes the higher remote version: minimum 1.3.0 and latest 1.5.0 give
            // 1.5.0, and an empty minimum takes the latest.
            if (isVersionNewer(latestVersion, minVersion) || TextUtils.isEmpty(minVersion)) {
               minVersion = latestVersion;
            }

            String targetVersion = TextUtils.isEmpty(minVersion) ? versionName : minVersion;
            if (!forced) {
               // A target equal to ignored_version is suppressed only for optional updates; forced
               // ones ignore it.
               if (targetVersion.equals(activity.getApplicationContext().getSharedPreferences("bratedex_settings", Context.MODE_PRIVATE).getString("ignored_version", ""))) {
                  dismissUpdateDialog();
                  return;
               }

               // Stored as "version|timestamp"; an optional update is not shown again for 7 days.
               String clickedAt = activity.getApplicationContext().getSharedPreferences("bratedex_settings", Context.MODE_PRIVATE).getString("update_clicked_at", "");
               // lastIndexOf finds the last bar and separator > 0 requires a non-empty version
               // part; 1.5.0|T with target 1.5.0 hides the prompt while T lies within the past
               // week, and a future or unparsable T lets it show.
               int separator = clickedAt.lastIndexOf('|');
               if (separator > 0 && targetVersion.equals(clickedAt.substring(0, separator))) {
                  try {
                     long clickedTime = Long.parseLong(clickedAt.substring(separator + 1));
                     long elapsed = System.currentTimeMillis() - clickedTime;
                     if (elapsed >= 0L && elapsed < DateUtils.WEEK_IN_MILLIS) {
                        dismissUpdateDialog();
                        return;
                     }
                  } catch (Exception ignored) {
                  }
               }
            }

            String updateUrl = activity.getApplicationContext().getSharedPreferences("bratedex_settings", Context.MODE_PRIVATE).getString("remote_update_url", "");
            // A dialog already showing for the same activity, forced flag, target version and URL
            // is kept; any difference replaces it.
            Dialog current = updateDialog;
            if (current != null && current.isShowing()) {
               if (updateDialogActivity == activity && forceUpdate == forced && TextUtils.equals(shownVersion, targetVersion) && TextUtils.equals(shownUrl, updateUrl)) {
                  return;
               }

               dismissUpdateDialog();
            }

            // The message joins, with blank lines, a fixed text naming the target version when
            // forced, remote_notice, and a fixed text when no URL is set; a fallback text is used
            // only if all are absent.
            boolean hasUrl = !TextUtils.isEmpty(updateUrl);
            StringBuilder message = new StringBuilder();
            if (forced) {
               message.append("\u6b64\u7248\u672c\u5df2\u505c\u6b62\u652f\u6301\uff0c\u8bf7\u66f4\u65b0\u5230 v");
               message.append(targetVersion);
               message.append(" \u540e\u7ee7\u7eed\u4f7f\u7528\u3002");
            }

            String notice = activity.getApplicationContext().getSharedPreferences("bratedex_settings", Context.MODE_PRIVATE).getString("remote_notice", "");
            if (!TextUtils.isEmpty(notice)) {
               if (message.length() > 0) {
                  message.append("\n\n");
               }

               message.append(notice);
            }

            if (!hasUrl) {
               if (message.length() > 0) {
                  message.append("\n\n");
               }

               message.append("\u8bf7\u524d\u5f80\u5e94\u7528\u5546\u5e97\u66f4\u65b0\u5230\u6700\u65b0\u7248\u672c\u3002");
            }

            if (message.length() == 0) {
               message.append("\u672c\u6b21\u66f4\u65b0\u4f18\u5316\u4e86\u8fd0\u884c\u7a33\u5b9a\u6027\u3002");
            }

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            String title = forced ? "\u9700\u8981\u66f4\u65b0\u540e\u624d\u80fd\u4f7f\u7528" : "\u53d1\u73b0\u65b0\u7248\u672c v" + targetVersion;
            builder.setTitle(title);
            builder.setMessage(message.toString());
            boolean cancelable;
            // A forced dialog cannot be cancelled by back or an outside touch and gets neither
            // close nor skip button, leaving only the positive one.
            if (!forced) {
               cancelable = true;
            } else {
               cancelable = false;
            }

            builder.setCancelable(cancelable);
            // The positive button gets no listener here; the show listener receives hasUrl, the
            // URL, the forced flag and the target version.
            builder.setPositiveButton(hasUrl ? "\u53bb\u66f4\u65b0" : "\u77e5\u9053\u4e86", null);
            if (!forced) {
               if (hasUrl) {
                  builder.setNegativeButton("\u5173\u95ed", null);
               }

               DialogClickListener skipListener = new DialogClickListener(activity, 8, targetVersion);
               builder.setNeutralButton("\u8df3\u8fc7\u6b64\u7248\u672c", skipListener);
            }

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(cancelable);
            dialog.setOnShowListener(new UpdateShowListener(hasUrl, dialog, forced, activity, updateUrl, targetVersion));
            dialog.setOnDismissListener(new DialogDismissListener(3, null));
            // The fields are set before show so the next check compares against this dialog.
            updateDialog = dialog;
            updateDialogActivity = activity;
            forceUpdate = forced;
            shownVersion = targetVersion;
            shownUrl = updateUrl;
            dialog.show();
         }

      }
   }

   /**
    * Closes the dialog only while it shows; the static fields keep their values, but a later check
    * compares them only while a dialog shows.
    */
   public static void dismissUpdateDialog() {
      Dialog dialog = updateDialog;
      if (dialog != null && dialog.isShowing()) {
         updateDialog.dismiss();
      }
   }

   /**
    * Compares major, minor and patch numerically and is true only when version is strictly higher;
    * an empty argument or equal parts give false. Example: 1.10.0 against 1.9.5 stops at 10 > 9,
    * true.
    */
   public static boolean isVersionNewer(final String version, final String other) {
      if (!TextUtils.isEmpty(version) && !TextUtils.isEmpty(other)) {
         int[] parts = parseVersion(version);
         int[] otherParts = parseVersion(other);

         for(int i = 0; i < 3; ++i) {
            if (parts[i] != otherParts[i]) {
               return parts[i] > otherParts[i];
            }
         }
      }

      return false;
   }

   /**
    * Stores the answer of GET /api/config in the remote_* settings that the update prompt, the
    * free-run quota, the shop and the customer-service links read. A field the server leaves out
    * is stored empty, so it falls back to its default.
    */
   public static void saveRemoteConfig(final Context context, final JsonObject data) {
      String[][] fields = {{"minVersion", "remote_min_version"}, {"latestVersion", "remote_latest_version"},
            {"updateUrl", "remote_update_url"}, {"notice", "remote_notice"}, {"freeDailyRuns", "remote_free_daily_runs"},
            {"shopUrl", "remote_shop_url"}, {"customerServiceUrl", "remote_customer_service_url"}};
      android.content.SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("bratedex_settings", 0).edit();
      for (String[] field : fields) {
         // Null data stores every field empty; a missing key, JSON null, object or array also
         // gives an empty string, and a number such as 20 is stored as "20".
         JsonElement value = data == null ? null : data.get(field[0]);
         editor.putString(field[1], value == null || !value.isJsonPrimitive() ? "" : value.getAsString().trim());
      }
      editor.apply();
   }

   /**
    * Returns remote_free_daily_runs when it parses to 1 through 999, otherwise 10: " 25 " gives
    * 25, while "0", "abc" or empty give 10.
    */
   public static int getFreeDailyRuns(final Context context) {
      Context applicationContext = context.getApplicationContext();
      int runs = 0;
      String value = applicationContext.getSharedPreferences("bratedex_settings", 0).getString("remote_free_daily_runs", "");
      try {
         runs = Integer.parseInt(value.trim());
      } catch (Exception ignored) {
      }

      if (runs >= 1 && runs <= 999) {
         return runs;
      }

      return 10;
   }

   public static void openUrl(final Activity activity, final String url) {
      try {
         // If no app can handle the view intent, the exception is caught and a toast shown
         // instead.
         activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      } catch (Exception e) {
         Toast.makeText(activity, "\u6ca1\u6709\u53ef\u7528\u7684\u6d4f\u89c8\u5668", Toast.LENGTH_SHORT).show();
      }

   }

   /**
    * Splits a version into major, minor and patch, each 0 when missing: one leading v or V is
    * dropped, the rest split at dots and the first three pieces read, so v2.3-beta.7 gives [2, 3,
    * 7] and 1.x gives [1, 0, 0].
    */
   public static int[] parseVersion(final String version) {
      int[] parts = new int[]{0, 0, 0};
      String trimmed = version.trim();
      if (trimmed.startsWith("v") || trimmed.startsWith("V")) {
         trimmed = trimmed.substring(1);
      }

      String[] pieces = trimmed.split("\\.");

      for(int i = 0; i < 3 && i < pieces.length; ++i) {
         // Only the leading digits of each piece count.
         StringBuilder digits = new StringBuilder();
         char[] chars = pieces[i].toCharArray();
         int count = chars.length;

         for(int j = 0; j < count; ++j) {
            char current = chars[j];
            if (!Character.isDigit(current)) {
               break;
            }

            digits.append(current);
         }

         if (digits.length() > 0) {
            try {
               // A digit run too large for an int makes parseInt throw, leaving that part 0.
               parts[i] = Integer.parseInt(digits.toString());
            } catch (Exception ignored) {
            }
         }
      }

      return parts;
   }
}
