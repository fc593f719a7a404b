package com.bratedex.app;

import java.io.File;

/**
 * Mutable file record; object fields start null until assigned.
 */
public final class FileInfo {
    public int id;
    public File file;
    public int position;
    public String dateText;
    public String sizeText;
    public boolean directory;
    public long lastModified;
    public String name;
}
