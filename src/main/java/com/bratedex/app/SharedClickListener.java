/*
 * One click handler shared by several screens: kind picks the action and the three objects carry
 * its targets, cast to the types that branch expects, so a creator must pass them in that order or
 * onClick throws ClassCastException. The actions are editor symbol keys, file-list taps, launching
 * a script from the floating panel, folder creation, a schedule date picker, bulk screenshot
 * deletion, returning generated code, and opening a script in the editor.
 */
package com.bratedex.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import ui.ActivityRef;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;

public final class SharedClickListener implements View.OnClickListener {
   /**
    * Picks the branch of onClick: 0 to 6 have their own cases, and any other value opens a script
    * in the editor.
    */
   public final int kind;
   public final Object first;
   public final Object second;
   public final Object third;

   public SharedClickListener(final Object first, final Object second, final Object third, final int kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
      this.third = third;
   }

   // The meaning of first, second and third depends on which screen created the listener.
   @Override
   public final void onClick(final View view) {
      switch (this.kind) {
         case 0: {
            EditorActivity editor = (EditorActivity)this.first;
            String symbol = (String)this.second;
            String insertText = (String)this.third;
            // A null insert text marks a key to send rather than text to insert.
            if (insertText == null) {
               // Arrow symbols are sent to the editor as D-pad key events.
               int keyCode;
               // 21, 19, 22 and 20 are the Android D-pad left, up, right and down key codes; other
               // symbols give 0.
               switch (symbol) {
                  case "\u2190":
                     keyCode = 21;
                     break;
                  case "\u2191":
                     keyCode = 19;
                     break;
                  case "\u2192":
                     keyCode = 22;
                     break;
                  case "\u2193":
                     keyCode = 20;
                     break;
                  default:
                     keyCode = 0;
                     break;
               }
               // Zero means no key is sent; a down event followed by an up event makes one
               // complete key press.
               if (keyCode != 0) {
                  editor.editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                  editor.editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
               }
            } else {
               editor.resetSnapshotState();
               int selectionStart = editor.editor.getSelectionStart();
               Editable text = editor.editor.getText();
               // A negative selection start means there is no cursor, so the text is appended at
               // the end.
               if (selectionStart < 0) {
                  selectionStart = text.length();
               }

               // A pair of identical quotes puts the cursor between them.
               boolean placeInside;
               // Two double quotes or two single quotes qualify; two parentheses or a lone quote
               // do not.
               if (insertText.length() == 2 && insertText.charAt(0) == insertText.charAt(1) && (insertText.charAt(0) == '"' || insertText.charAt(0) == '\'')) {
                  placeInside = true;
               } else {
                  placeInside = false;
               }

               text.insert(selectionStart, insertText);
               if (placeInside) {
                  // Inserted at position 5, the pair occupies 5 and 6, so the cursor at 6 sits
                  // between them.
                  editor.editor.setSelection(selectionStart + 1);
               }

               editor.editor.requestFocus();
               // Each inserted symbol raises its counter in editor_prefs under sym_use_ plus the
               // symbol, starting from 0, so a symbol used three times before is stored as 4;
               // arrow keys are never counted.
               SharedPreferences prefs = editor.getSharedPreferences("editor_prefs", Context.MODE_PRIVATE);
               String usageKey = "sym_use_" + symbol;
               int usageCount = prefs.getInt(usageKey, 0);
               prefs.edit().putInt(usageKey, usageCount + 1).apply();
            }
            return;
         }
         case 1: {
            FileListAdapter adapter = (FileListAdapter)this.first;
            androidx.recyclerview.widget.RecyclerView.ViewHolder holder = (FileViewHolder)this.second;
            FileEntry entry = (FileEntry)this.third;
            // In selection mode a tap only toggles the row at its current adapter position and
            // opens nothing.
            if (adapter.selectionMode) {
               adapter.toggleSelection(holder.getBindingAdapterPosition());
            } else {
               ActivityRef owner = adapter.owner;

               // Without an owner the tap does nothing.
               if (owner != null) {
                  // Entries with isDirectory set are navigated into: entry.file becomes the current
                  // directory. Any selection mode is left before the list is reloaded.
                  if (entry.isDirectory) {
                     FileManagerActivity fileManager = (FileManagerActivity)owner.host;
                     File directory = entry.file;
                     if (fileManager.adapter.selectionMode) {
                        fileManager.exitSelectionMode();
                     }

                     fileManager.currentDir = directory;
                     fileManager.loadFiles();
                     fileManager.refreshBreadcrumbs();
                     fileManager.updateTitle();
                  } else if (entry.name.toLowerCase().endsWith(".rpkg")) {
                     FileManagerActivity fileManager = (FileManagerActivity)owner.host;
                     try {
                        // The file is shared through the FileProvider whose authority is the
                        // package name plus .fileprovider, so MainActivity gets a content URI
                        // string in rpkg_uri, not a file path.
                        Uri uri = FileProvider.getUriForFile(fileManager, fileManager.getPackageName() + ".fileprovider", entry.file);
                        Intent intent = new Intent(fileManager, MainActivity.class);
                        intent.putExtra("rpkg_uri", uri.toString());
                        // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION so the receiver may read that
                        // URI; 603979776 is FLAG_ACTIVITY_CLEAR_TOP plus FLAG_ACTIVITY_SINGLE_TOP.
                        intent.addFlags(1);
                        intent.addFlags(603979776);
                        fileManager.startActivity(intent);
                        // The file manager closes only after a successful launch; if building the
                        // URI or the launch throws, a toast with the exception message appears
                        // instead and the screen stays.
                        fileManager.finish();
                     } catch (Exception e) {
                        Toast.makeText(fileManager, "\u5bfc\u5165\u5931\u8d25: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                     }
                  } else {
                     FileManagerActivity fileManager = (FileManagerActivity)owner.host;
                     fileManager.openFile(entry);
                  }
               }
            }
            return;
         }
         case 2: {
            FloatingControlService service = (FloatingControlService)this.first;
            ScriptManager.ScriptInfo info = (ScriptManager.ScriptInfo)this.second;
            ScriptRepository store = (ScriptRepository)this.third;
            // The overlay view is removed before any check, so it closes even when the script is
            // already running.
            service.removeOverlayView();
            if (ScriptEngine.isRunning(info.id)) {
               Toast.makeText(service, info.name + " \u5df2\u5728\u8fd0\u884c", Toast.LENGTH_SHORT).show();
            } else {
               DeviceService deviceService = DeviceService.instance;
               if (deviceService != null) {
                  // A script not yet running has its source read and its run count raised before
                  // runScript starts it; the panel then collapses.
                  String source = store.readScriptSource(info.id);
                  store.incrementRunCount(info.id);
                  deviceService.runScript(info.id, info.name, source, null);
                  Toast.makeText(service, "\u5df2\u8fd0\u884c: " + info.name, Toast.LENGTH_SHORT).show();
                  service.collapsePanel();
               } else {
                  // Start the device service first and retry once it is up.
                  Intent intent = new Intent(service, DeviceService.class);
                  androidx.core.content.ContextCompat.startForegroundService(service, intent);
                  // DeferredAction kind 3 gets the same service, store and script and is posted to
                  // the main handler with a 500 ms delay.
                  service.mainHandler.postDelayed(new DeferredAction(service, store, info, 3), 500L);
               }
            }
            return;
         }
         case 3: {
            MainActivity mainActivity = (MainActivity)this.first;
            EditText nameInput = (EditText)this.second;
            androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog)this.third;
            String name = nameInput.getText().toString().trim();
            // Both checks return before dismissing, so the dialog stays open for a corrected name;
            // the name is trimmed first, so blanks alone count as empty.
            if (name.isEmpty()) {
               Toast.makeText(mainActivity, "\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_SHORT).show();
               return;
            }

            if (name.contains("/")) {
               Toast.makeText(mainActivity, "\u540d\u79f0\u4e0d\u80fd\u5305\u542b /", Toast.LENGTH_SHORT).show();
               return;
            }

            // The folder is added under the current path and the list reloaded before the dialog
            // closes.
            mainActivity.scriptManager.addFolder(name, mainActivity.currentPath);
            mainActivity.refreshList();
            dialog.dismiss();
            return;
         }
         case 4: {
            ScheduleActivity scheduleActivity = (ScheduleActivity)this.first;
            Calendar calendar = (Calendar)this.second;
            TextView dateView = (TextView)this.third;
            // The picker starts at the date held in calendar; DateSetListener receives the chosen
            // date together with calendar and dateView.
            DatePickerDialog datePicker = new DatePickerDialog(scheduleActivity, new DateSetListener(calendar, dateView), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // The minimum is one second before now, so earlier days cannot be picked while today
            // stays selectable.
            datePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000L);
            datePicker.show();
            return;
         }
         case 5: {
            ScreenshotAnalyzerActivity analyzer = (ScreenshotAnalyzerActivity)this.first;
            LinkedHashSet selected = (LinkedHashSet)this.second;
            Dialog dialog = (Dialog)this.third;
            if (selected.isEmpty()) {
               Toast.makeText(analyzer, "\u8bf7\u5148\u9009\u62e9\u8981\u5220\u9664\u7684\u56fe\u7247", Toast.LENGTH_SHORT).show();
            } else {
               // Copying the LinkedHashSet keeps the order in which images were selected; the
               // message counts that list's entries.
               ArrayList list = new ArrayList(selected);
               com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(analyzer);
               builder.setTitle("\u6279\u91cf\u5220\u9664");
               builder.setMessage("\u786e\u5b9a\u5220\u9664\u9009\u4e2d\u7684 " + list.size() + " \u5f20\u56fe\u7247\uff1f\n\u5220\u9664\u540e\u4e0d\u53ef\u6062\u590d\u3002");
               // Only the positive button acts, through DeleteConfirmListener kind 4 with the list
               // and the outer dialog; the negative button has no listener and just closes the
               // confirmation.
               builder.setPositiveButton("\u5220\u9664", new DeleteConfirmListener(analyzer, list, dialog, 4));
               builder.setNegativeButton("\u53d6\u6d88", null);
               builder.show();
            }
            return;
         }
         case 6: {
            ScreenshotAnalyzerActivity analyzer = (ScreenshotAnalyzerActivity)this.first;
            TextView codeView = (TextView)this.second;
            Dialog dialog = (Dialog)this.third;
            Intent result = new Intent();
            // The shown code goes back to the caller in the extra generated_code with RESULT_OK.
            // Both the dialog and the activity are then closed.
            result.putExtra("generated_code", codeView.getText().toString());
            analyzer.setResult(Activity.RESULT_OK, result);
            dialog.dismiss();
            analyzer.finish();
            return;
         }
         default: {
            ScriptListAdapter controller = (ScriptListAdapter)this.first;
            StringPair request = (StringPair)this.second;
            ScriptManager.ScriptInfo info = (ScriptManager.ScriptInfo)this.third;
            // The controller's search query is passed only when request and its second value are
            // both non-null; otherwise openEditor gets a null query. The controller's listener
            // must be a MainActivity.
            String query = null;
            if (request != null && request.second != null) {
               query = controller.searchQuery;
            }

            ((MainActivity)controller.listener).openEditor(info.id, query);
            return;
         }
      }
   }
}
