/*
 * Plain mutable record for one file-list row: the file, its display text, its directory and image
 * flags, and its icon resource and tint.
 */
package com.bratedex.app;

import java.io.File;

public final class FileEntry {
    public File file;
    public String name;
    public String description;
    public boolean isDirectory;
    public boolean isImage;
    public String dateText;
    public int iconTint;
    public int iconRes;
}
