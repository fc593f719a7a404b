/*
 * Plain mutable holder for a filter mask, its labels, and entry and line counts.
 */
package com.bratedex.app;

public final class ExportSummary {
    public int filterMask;
    public String filterLabels;
    public int sourceEntries;
    public int shownEntries;
    public int shownLines;
}
