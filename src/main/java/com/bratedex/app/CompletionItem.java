package com.bratedex.app;

/**
 * Plain data holder; fields stay zero or null until set.
 */
public final class CompletionItem {
    public int kind;
    public String label;
    public int start;
    public int end;
    public int priority;
}
