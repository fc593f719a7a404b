/*
 * Handles clicks in a file manager's dialogs for one FileEntry. With action 0 it maps the chosen
 * item index to an open, rename, copy-path, share, details or delete step on the
 * FileManagerActivity. With any other action it performs an already confirmed recursive delete.
 * Directories and files use different index meanings.
 */
package com.bratedex.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

public final class FileActionListener implements DialogInterface.OnClickListener {

    public final int action;  // 0=normal menu, otherwise delete confirmed
    public final FileManagerActivity activity;
    public final FileEntry item;

    public FileActionListener(FileManagerActivity activity, FileEntry item, int action) {
        this.activity = activity;
        this.item = item;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FileManagerActivity ctx = activity;
        if (action != 0) {
            // Delete confirmed
            int failed = FileManagerActivity.deleteRecursively(item.file);
            // deleteRecursively returns the number of entries it failed to remove, and any nonzero
            // count is shown in the toast. The list is reloaded either way, so a partial delete is
            // still reflected.
            if (failed > 0) {
                Toast.makeText(ctx, "删除失败（" + failed + " 个文件）", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ctx, "已删除", Toast.LENGTH_SHORT).show();
            }
            ctx.loadFiles();
            return;
        }
        // Normal menu click handler
        if (item.isDirectory) {
            // Directory items: 0 renames, 1 copies the path and 2 deletes; any other index does
            // nothing.
            switch (which) {
                case 0: ctx.showRenameDialog(item); break;
                case 1: ctx.copyPathToClipboard(item); break;
                case 2: ctx.confirmDelete(item); break;
            }
        } else {
            // Files add open at 0, share at 3 and details at 4, which shifts rename and copy path
            // to 1 and 2 and delete to 5.
            switch (which) {
                case 0: ctx.openFile(item); break;
                case 1: ctx.showRenameDialog(item); break;
                case 2: ctx.copyPathToClipboard(item); break;
                case 3:
                    try {
                        // The authority must equal the package name plus .fileprovider. The
                        // read-permission flag lets the receiving app open the content URI. A
                        // failure, such as a file outside the provider's configured paths, is
                        // shown in a toast.
                        Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", item.file);
                        String mime = FileManagerActivity.getMimeType(item.name);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType(mime);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        ctx.startActivity(Intent.createChooser(intent, "分享文件"));
                    } catch (Exception e) {
                        Toast.makeText(ctx, "分享失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 4: ctx.showDetails(item); break;
                case 5: ctx.confirmDelete(item); break;
            }
        }
    }
}
