package com.bratedex.app;

import java.util.ArrayList;

/**
 * Counts of one .rpkg import or export, plus a name list that always starts empty.
 */
public final class PackageResult {
    public int scriptCount;
    public int imageCount;
    public final ArrayList items;

    public PackageResult(int size) {
        if (size != 1) {
            this.items = new ArrayList();
            return;
        }
        this.items = new ArrayList();
    }
}
