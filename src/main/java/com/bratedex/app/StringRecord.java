package com.bratedex.app;

/**
 * Plain mutable holder; every field is null until assigned.
 */
public final class StringRecord {
    public String title;
    public String subtitle;
    public String body;
    public String path;
    public String label;
    public String value;
}
