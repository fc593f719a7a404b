/*
 * Plain holder of one file's display data: file, name, size, labels, icon resource and tint.
 */
package com.bratedex.app;

import java.io.File;

public final class FileInfo {
    public int tintColor;
    public File file;
    public int iconRes;
    public String detailLabel;
    public String timeLabel;
    public boolean crashLog;
    public long sizeKb;
    public String name;
}
