/*
 * Filters file names for directory listings according to mode. Mode 0 delegates to
 * ScriptEngine.Bridge. Mode 1, and any value other than 0 or 2, accepts png, jpg, jpeg or bmp
 * names regardless of case. Mode 2 accepts crash text files.
 */
package com.bratedex.app;

import java.io.File;
import java.io.FilenameFilter;

public final class ImageFileFilter implements FilenameFilter {
    public final int mode;

    public ImageFileFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean accept(File file, String name) {
        switch (this.mode) {
            case 0:
                return ScriptEngine.Bridge.acceptImageFile(file, name);
            case 1: {
                String lower = name.toLowerCase();
                return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".bmp");
            }
            case 2: {
                // This check is case-sensitive, unlike the image checks, so CRASH_a.txt is
                // rejected.
                return name.startsWith("crash_") && name.endsWith(".txt");
            }
            default: {
                String lower = name.toLowerCase();
                return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".bmp");
            }
        }
    }
}
