/*
 * Finds "Prefix: value" lines in the header block at the top of a crash report.
 */
package com.bratedex.app;

/**
 * Reads the header lines of a crash report.
 */
public abstract class ViewUtils {
    /**
     * Walks the text line by line and returns the trimmed rest of the first trimmed line that
     * starts with prefix. It returns "" at the first blank line or at the end, so "Thread:
     * main\n\nThread: x" with prefix "Thread: " gives "main".
     */
    public static String findHeaderValue(String stack, String prefix) {
        int idx = 0;
        while (idx < stack.length()) {
            int nl = stack.indexOf('\n', idx);
            if (nl < 0) nl = stack.length();
            String line = stack.substring(idx, nl).trim();
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length()).trim();
            }
            if (line.isEmpty()) return "";
            idx = nl + 1;
        }
        return "";
    }
}
