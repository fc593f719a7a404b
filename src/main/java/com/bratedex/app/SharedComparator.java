/*
 * Comparator whose kind selects what is sorted and in what order. Kinds 1, 2, 4, 6, 10 and 11 put
 * the newest files first, and 3 and 7 put the oldest first. Kinds 5 and 13 sort by name, ignoring
 * case. Kinds 8, 9 and 12 sort by run count, highest first. Kind 0 sorts by type and then name,
 * while 14 and the default sort by path depth.
 */
package com.bratedex.app;

import java.io.File;
import java.util.Comparator;
import java.util.Map;

/**
 * kind selects both the expected element type and the order. Passing elements of another type
 * throws ClassCastException.
 * The kinds serve several lists: files by age or name, scripts by runs, folders by name, paths
 * by depth.
 */
public final class SharedComparator implements Comparator {

    public final int kind;

    public SharedComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (this.kind) {
            case 0: {
                // By type, then by name
                ListItem first = (ListItem) a;
                ListItem second = (ListItem) b;
                // Earlier enum constants sort first; ordinals are small, so the subtraction cannot
                // overflow.
                int diff = first.type.ordinal() - second.type.ordinal();
                return diff == 0 ? first.name.compareToIgnoreCase(second.name) : diff;
            }
            // Passing b before a gives a descending order, newest first.
            case 1: return Long.compare(((FileInfo) b).file.lastModified(), ((FileInfo) a).file.lastModified());
            case 2: return Long.compare(((File) b).lastModified(), ((File) a).lastModified());
            case 3: return Long.compare(((File) a).lastModified(), ((File) b).lastModified());
            case 4: {
                File first = (File) a;
                File second = (File) b;
                int cmp = Long.compare(second.lastModified(), first.lastModified());
                return cmp == 0 ? first.getName().compareToIgnoreCase(second.getName()) : cmp;
            }
            case 5: return ((File) a).getName().compareToIgnoreCase(((File) b).getName());
            case 6: return Long.compare(((File) b).lastModified(), ((File) a).lastModified());
            case 7: return Long.compare(((File) a).lastModified(), ((File) b).lastModified());
            case 8:
            case 9: {
                // Most run first, then by name
                ScriptManager.ScriptInfo first = (ScriptManager.ScriptInfo) a;
                ScriptManager.ScriptInfo second = (ScriptManager.ScriptInfo) b;
                // Arguments are swapped, so higher run counts come first; ties are broken by name.
                int cmp = Integer.compare(second.runCount, first.runCount);
                return cmp == 0 ? first.name.compareToIgnoreCase(second.name) : cmp;
            }
            case 10: return Long.compare(((File) b).lastModified(), ((File) a).lastModified());
            case 11: return Long.compare(((File) b).lastModified(), ((File) a).lastModified());
            case 12: return Integer.compare(((ScriptManager.ScriptInfo) b).runCount, ((ScriptManager.ScriptInfo) a).runCount);
            case 13: return ((ScriptManager.FolderInfo) a).name.compareToIgnoreCase(((ScriptManager.FolderInfo) b).name);
            case 14: {
                // Shallower paths first, then alphabetical
                Map first = (Map) a;
                Map second = (Map) b;
                // A missing path counts as "", which splits into one element, so it has depth 1.
                String firstPath = first.get("path") == null ? "" : first.get("path").toString();
                String secondPath = second.get("path") == null ? "" : second.get("path").toString();
                // split drops trailing empty strings, so "a/b/" has depth 2, the same as "a/b". A
                // leading slash adds an empty first element, so "/a" also has depth 2.
                int firstDepth = firstPath.split("/").length;
                int secondDepth = secondPath.split("/").length;
                return firstDepth != secondDepth ? firstDepth - secondDepth : firstPath.compareTo(secondPath);
            }
            default: {
                // Shallower paths first, then alphabetical
                String firstPath = (String) a;
                String secondPath = (String) b;
                int firstDepth = firstPath.split("/").length;
                int secondDepth = secondPath.split("/").length;
                return firstDepth != secondDepth ? firstDepth - secondDepth : firstPath.compareTo(secondPath);
            }
        }
    }
}
