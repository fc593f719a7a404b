package com.bratedex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Path;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import helpers.StringConcat;
import helpers.StringFormat;
import support.StringJoin;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers for the update prompt, path data parsing, version comparison and argument checks.
 * The static fields describe the single update dialog currently shown in the process.
 */
public abstract class UpdateHelper {
   public static d.j_2 updateDialog;
   public static Activity updateDialogActivity;
   public static boolean forceUpdate;
   public static String shownVersion = "";
   public static String shownUrl = "";

   /**
    * True only when both arrays are non-null, have equal length, and each pair has the same a and
    * the same b length. The values inside b are not compared.
    */
   public static boolean isSameShape(final z.f_2[] from, final z.f_2[] to) {
      if (from != null && to != null) {
         if (from.length != to.length) {
            return false;
         } else {
            for(int i = 0; i < from.length; ++i) {
               if (from[i].a != to[i].a || from[i].b.length != to[i].b.length) {
                  return false;
               }
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Shows, replaces or dismisses the update dialog using the remote_* settings. It does nothing
    * for a null or finishing activity, or when the installed version name is missing or
    * unreadable.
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

         String minVersion = activity.getApplicationContext().getSharedPreferences("bratedex_settings", 0).getString("remote_min_version", "");
         String latestVersion = activity.getApplicationContext().getSharedPreferences("bratedex_settings", 0).getString("remote_latest_version", "");
         // Forced means the installed version is below remote_min_version. For example, min 1.2.0
         // with 1.1.9 installed is forced. The optional check runs only when the update is not
         // forced, and an empty stored version never counts as newer.
         boolean forced = isVersionNewer(minVersion, versionName);
         boolean optional = forced ? false : isVersionNewer(latestVersion, versionName);
         if (!forced && !optional) {
            dismissUpdateDialog();
         } else {
            // The target is the higher of min and latest, or latest when min is empty. For
            // example, min 1.2 with latest 1.3 gives target 1.3.
            if (isVersionNewer(latestVersion, minVersion) || TextUtils.isEmpty(minVersion)) {
               minVersion = latestVersion;
            }

            String targetVersion = TextUtils.isEmpty(minVersion) ? versionName : minVersion;
            // A forced prompt ignores both a skipped version and the 7-day snooze.
            if (!forced) {
               if (targetVersion.equals(activity.getApplicationContext().getSharedPreferences("bratedex_settings", 0).getString("ignored_version", ""))) {
                  dismissUpdateDialog();
                  return;
               }

               // Stored as "version|timestamp"; an optional update is not shown again for 7 days.
               String clickedAt = activity.getApplicationContext().getSharedPreferences("bratedex_settings", 0).getString("update_clicked_at", "");
               int separator = clickedAt.lastIndexOf(124);
               // separator > 0 requires a non-empty version before the bar. A timestamp that won't
               // parse, or a negative elapsed time, lets the dialog show again.
               if (separator > 0 && targetVersion.equals(clickedAt.substring(0, separator))) {
                  try {
                     long clickedTime = Long.parseLong(clickedAt.substring(separator + 1));
                     long elapsed = System.currentTimeMillis() - clickedTime;
                     if (elapsed >= 0L && elapsed < 604800000L) {
                        dismissUpdateDialog();
                        return;
                     }
                  } catch (Exception ignored) {
                  }
               }
            }

            String updateUrl = activity.getApplicationContext().getSharedPreferences("bratedex_settings", 0).getString("remote_update_url", "");
            Dialog current = updateDialog;
            if (current != null && current.isShowing()) {
               // An identical dialog already showing on this same activity is kept. Any difference
               // replaces it.
               if (updateDialogActivity == activity && forceUpdate == forced && TextUtils.equals(shownVersion, targetVersion) && TextUtils.equals(shownUrl, updateUrl)) {
                  return;
               }

               dismissUpdateDialog();
            }

            boolean hasUrl = !TextUtils.isEmpty(updateUrl);
            StringBuilder message = new StringBuilder();
            if (forced) {
               message.append("\u6b64\u7248\u672c\u5df2\u505c\u6b62\u652f\u6301\uff0c\u8bf7\u66f4\u65b0\u5230 v");
               message.append(targetVersion);
               message.append(" \u540e\u7ee7\u7eed\u4f7f\u7528\u3002");
            }

            String notice = activity.getApplicationContext().getSharedPreferences("bratedex_settings", 0).getString("remote_notice", "");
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

            // Fallback text, so the message is never empty.
            if (message.length() == 0) {
               message.append("\u672c\u6b21\u66f4\u65b0\u4f18\u5316\u4e86\u8fd0\u884c\u7a33\u5b9a\u6027\u3002");
            }

            w2.b_2 builder = new w2.b_2(activity);
            String title = forced ? "\u9700\u8981\u66f4\u65b0\u540e\u624d\u80fd\u4f7f\u7528" : StringConcat.concat("\u53d1\u73b0\u65b0\u7248\u672c v", targetVersion);
            builder.i(title);
            builder.f(message.toString());
            boolean cancelable;
            // A forced dialog cannot be cancelled, including by an outside touch, and gets neither
            // a close button nor a skip button.
            if (!forced) {
               cancelable = true;
            } else {
               cancelable = false;
            }

            ((d.f_2)builder.b).m = cancelable;
            builder.h(hasUrl ? "\u53bb\u66f4\u65b0" : "\u77e5\u9053\u4e86", null);
            if (!forced) {
               if (hasUrl) {
                  builder.g("\u5173\u95ed", null);
               }

               // The skip button exists only for optional updates and carries the target version.
               ActionDialogListener skipListener = new ActionDialogListener(activity, 8, targetVersion);
               d.f_2 params = (d.f_2)builder.b;
               params.k = "\u8df3\u8fc7\u6b64\u7248\u672c";
               params.l = skipListener;
            }

            d.j_2 dialog = builder.a();
            dialog.setCanceledOnTouchOutside(cancelable);
            dialog.setOnShowListener(new UpdateShowListener(hasUrl, dialog, forced, activity, updateUrl, targetVersion));
            dialog.setOnDismissListener(new UpdateDismissListener());
            // State is recorded before show(), so the next call's sameness check sees this dialog.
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
    * The result always has newLength entries: extra slots are 0 and surplus values are dropped.
    * For example, [1,2,3] gives [1,2] at length 2 and [1,2,3,0,0] at length 5. A negative length
    * throws IllegalArgumentException.
    */
   public static float[] copyFloats(final float[] original, final int newLength) {
      if (newLength < 0) {
         throw new IllegalArgumentException();
      } else if (original.length < 0) {
         throw new ArrayIndexOutOfBoundsException();
      } else {
         int copyLength = Math.min(newLength, original.length);
         float[] result = new float[newLength];
         System.arraycopy(original, 0, result, 0, copyLength);
         return result;
      }
   }

   /**
    * Splits path data into one node per command letter, with a holding the letter and b holding
    * its numbers. Null input gives null. Numbers split at spaces, commas, a '-' not right after an
    * exponent, and a second '.'. For example, "M10-5.5.5Z" gives M [10, -5.5, 0.5] and Z []. A
    * number that won't parse throws RuntimeException naming the segment.
    */
   public static z.f_2[] parsePathData(final String pathData) {
      if (pathData == null) {
         return null;
      } else {
         ArrayList<z.f_2> nodes = new ArrayList<>();
         int start = 0;

         int end;
         for(end = 1; end < pathData.length(); end++) {
            // Advance to the next command letter; 'e' and 'E' belong to numbers.
            for(; end < pathData.length(); end++) {
               char current = pathData.charAt(end);
               // Each product is at most 0 only when current lies in 'A' to 'Z' or 'a' to 'z',
               // inclusive.
               if (((current - 90) * (current - 65) <= 0 || (current - 122) * (current - 97) <= 0) && current != 'e' && current != 'E') {
                  break;
               }
            }

            String segment = pathData.substring(start, end).trim();
            if (segment.length() > 0) {
               float[] values;
               if (segment.charAt(0) != 'z' && segment.charAt(0) != 'Z') {
                  try {
                     // The segment length is an upper bound on how many numbers it holds.
                     // copyFloats trims the array to count.
                     float[] results = new float[segment.length()];
                     int length = segment.length();
                     int count = 0;
                     // Index 0 holds the command letter.
                     int startPosition = 1;
                     while (startPosition < length) {
                        boolean prevWasExponent = false;
                        boolean seenDot = false;
                        boolean endOfNumber = false;
                        boolean startsNextNumber = false;

                        int position;
                        for(position = startPosition; position < segment.length(); ++position) {
                           char current = segment.charAt(position);
                           if (current != ' ') {
                              if (current != 'E' && current != 'e') {
                                 switch (current) {
                                    case ',':
                                       prevWasExponent = false;
                                       endOfNumber = true;
                                       break;
                                    case '-':
                                       // A minus sign not following an exponent starts a new number.
                                       if (position != startPosition && !prevWasExponent) {
                                          prevWasExponent = false;
                                          endOfNumber = true;
                                          startsNextNumber = true;
                                          break;
                                       }
                                       prevWasExponent = false;
                                       break;
                                    case '.':
                                       // A second dot starts a new number.
                                       if (!seenDot) {
                                          prevWasExponent = false;
                                          seenDot = true;
                                          break;
                                       }
                                       prevWasExponent = false;
                                       endOfNumber = true;
                                       startsNextNumber = true;
                                       break;
                                    default:
                                       prevWasExponent = false;
                                       break;
                                 }
                              } else {
                                 prevWasExponent = true;
                              }
                           } else {
                              prevWasExponent = false;
                              endOfNumber = true;
                           }

                           if (endOfNumber) {
                              break;
                           }
                        }

                        // Empty runs, such as ", " or a double space, add no value.
                        if (startPosition < position) {
                           results[count] = Float.parseFloat(segment.substring(startPosition, position));
                           count++;
                        }

                        if (startsNextNumber) {
                           startPosition = position;
                        } else {
                           startPosition = position + 1;
                        }
                     }

                     values = copyFloats(results, count);
                  } catch (NumberFormatException e) {
                     throw new RuntimeException(StringJoin.join("error in parsing \"", segment, "\""), e);
                  }
               } else {
                  values = new float[0];
               }

               char type = segment.charAt(0);
               z.f_2 node = new z.f_2();
               node.a = type;
               node.b = values;
               nodes.add(node);
            }

            start = end;
         }

         // The loop never takes a one-letter segment at the very end, such as a closing Z, so it
         // is added here with no values.
         if (end - start == 1 && start < pathData.length()) {
            char type = pathData.charAt(start);
            float[] values = new float[0];
            z.f_2 node = new z.f_2();
            node.a = type;
            node.b = values;
            nodes.add(node);
         }

         return nodes.toArray(new z.f_2[nodes.size()]);
      }
   }

   /**
    * Null path data gives null. A RuntimeException while building the Path is rethrown with the
    * path data in its message.
    */
   public static Path createPath(final String pathData) {
      Path path = new Path();
      z.f_2[] nodes = parsePathData(pathData);
      if (nodes != null) {
         try {
            z.f_2.b(nodes, path);
            return path;
         } catch (RuntimeException e) {
            throw new RuntimeException(StringConcat.concat("Error in parsing ", pathData), e);
         }
      }

      return null;
   }

   /**
    * Deep copy with new nodes and new float arrays, so editing the copy leaves source unchanged.
    */
   public static z.f_2[] copyPathData(final z.f_2[] source) {
      if (source == null) {
         return null;
      } else {
         z.f_2[] copy = new z.f_2[source.length];

         for(int i = 0; i < source.length; ++i) {
            z.f_2 node = source[i];
            z.f_2 nodeCopy = new z.f_2();
            nodeCopy.a = node.a;
            nodeCopy.b = copyFloats(node.b, node.b.length);
            copy[i] = nodeCopy;
         }

         return copy;
      }
   }

   public static void dismissUpdateDialog() {
      Dialog dialog = updateDialog;
      if (dialog != null && dialog.isShowing()) {
         updateDialog.dismiss();
      }
   }

   /**
    * True only when version is strictly greater in its first three numeric parts. Equal, null or
    * empty input gives false. For example, "v1.10" against "1.9.5" compares [1,10,0] with [1,9,5]
    * and gives true.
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
    * Falls back to 10 when the setting is missing, not an integer, or outside 1 to 999.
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

   /**
    * Any failure to start the view intent, including no app to handle it, shows a toast instead of
    * throwing.
    */
   public static void openUrl(final Activity activity, final String url) {
      try {
         activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
      } catch (Exception e) {
         Toast.makeText(activity, "\u6ca1\u6709\u53ef\u7528\u7684\u6d4f\u89c8\u5668", 0).show();
      }

   }

   /**
    * Missing parts are 0 and a leading v or V is dropped. Each part keeps only its leading digits,
    * and a part too large for int stays 0. For example, "V2.3-beta" gives [2,3,0] and "1.x.4"
    * gives [1,0,4].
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
               parts[i] = Integer.parseInt(digits.toString());
            } catch (Exception ignored) {
            }
         }
      }

      return parts;
   }

   /**
    * Replaces each %s in order with the next argument. A null argument becomes "null". A toString
    * that throws is logged as a warning and replaced by a marker with the class name and identity
    * hash. Unused %s stay as they are. For example, ("a %s b", 1, 2) gives "a 1 b [2]".
    */
   public static String formatMessage(final String template, Object... args) {
      for(int i = 0; i < args.length; i++) {
         Object arg = args[i];
         String text;
         if (arg == null) {
            text = "null";
         } else {
            try {
               text = arg.toString();
            } catch (Exception e) {
               String objectName = arg.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(arg));
               String loggerName = "com.google.common.base.Strings";
               Logger.getLogger(loggerName).logp(Level.WARNING, loggerName, "lenientToString", "Exception during lenientFormat for " + objectName, e);
               text = StringConcat.builderOf("<", objectName, " threw ").append(e.getClass().getName()).append(">").toString();
            }
         }

         // Writes back into args, so an array passed in by the caller ends up holding strings.
         args[i] = text;
      }

      StringBuilder builder = new StringBuilder(template.length() + args.length * 16);

      int argIndex = 0;
      int templateStart = 0;
      while(argIndex < args.length) {
         int placeholder = template.indexOf("%s", templateStart);
         if (placeholder == -1) {
            break;
         }

         builder.append(template, templateStart, placeholder);
         builder.append(args[argIndex]);
         templateStart = placeholder + 2;
         ++argIndex;
      }

      builder.append(template, templateStart, template.length());
      // Arguments without a placeholder are appended in brackets.
      if (argIndex < args.length) {
         builder.append(" [");
         builder.append(args[argIndex]);

         for(int i = argIndex + 1; i < args.length; i++) {
            builder.append(", ");
            builder.append(args[i]);
         }

         builder.append(']');
      }

      return builder.toString();
   }

   /**
    * Requires 0 <= index < size, otherwise it throws IndexOutOfBoundsException. A negative size
    * with a non-negative index throws IllegalArgumentException instead.
    */
   public static void checkIndex(final int index, final int size) {
      if (index < 0 || index >= size) {
         String message;
         if (index < 0) {
            message = StringFormat.format("%s (%s) must not be negative", "index", index);
         } else {
            if (size < 0) {
               message = StringConcat.concatInt("negative size: ", size);
               throw new IllegalArgumentException(message);
            }

            message = StringFormat.format("%s (%s) must be less than size (%s)", "index", index, size);
         }

         throw new IndexOutOfBoundsException(message);
      }
   }

   /**
    * A position may equal size, so the valid range is 0 to size inclusive.
    */
   public static void checkPositionIndex(final int index, final int size) {
      if (index < 0 || index > size) {
         throw new IndexOutOfBoundsException(badPositionIndex(index, size, "index"));
      }
   }

   /**
    * Requires 0 <= start <= end <= size. The message names the first check that fails: start, then
    * end, then their order.
    */
   public static void checkPositionIndexes(final int start, final int end, final int size) {
      if (start < 0 || end < start || end > size) {
         String message;
         if (start >= 0 && start <= size) {
            if (end >= 0 && end <= size) {
               message = StringFormat.format("end index (%s) must not be less than start index (%s)", end, start);
            } else {
               message = badPositionIndex(end, size, "end index");
            }
         } else {
            message = badPositionIndex(start, size, "start index");
         }

         throw new IndexOutOfBoundsException(message);
      }
   }

   /**
    * Only builds the message, but throws IllegalArgumentException itself when size is negative and
    * index is not.
    */
   public static String badPositionIndex(final int index, final int size, final String description) {
      if (index < 0) {
         return StringFormat.format("%s (%s) must not be negative", description, index);
      } else if (size < 0) {
         throw new IllegalArgumentException(StringConcat.concatInt("negative size: ", size));
      } else {
         return StringFormat.format("%s (%s) must not be greater than size (%s)", description, index, size);
      }
   }
}
