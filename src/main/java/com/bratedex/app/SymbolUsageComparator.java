package com.bratedex.app;

import android.content.SharedPreferences;

import java.util.Comparator;

/**
 * Sorts symbol entries by the use count stored under "sym_use_" plus the symbol at index 0,
 * highest count first.
 */
public final class SymbolUsageComparator implements Comparator {
    public final EditorActivity activity;
    public final SharedPreferences prefs;

    public SymbolUsageComparator(EditorActivity editorActivity, SharedPreferences sharedPreferences) {
        activity = editorActivity;
        prefs = sharedPreferences;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        String[] strArr = (String[]) obj;
        String[] strArr2 = (String[]) obj2;
        activity.getClass();
        int countA = prefs.getInt("sym_use_" + strArr[0], 0);
        int countB = prefs.getInt("sym_use_" + strArr2[0], 0);
        if (countA != countB) {
            return countB - countA;
        }
        // Ties fall back to the symbol's position in the first 8 QUOTE_CHARS. Symbols not among
        // them get 8 and sort after those, and two such symbols compare equal.
        String str = strArr[0];
        int indexA = 8;
        int i = 0;
        while (true) {
            if (i >= 8) {
                break;
            }
            if (EditorActivity.QUOTE_CHARS[i].equals(str)) {
                indexA = i;
                break;
            }
            i++;
        }
        String str2 = strArr2[0];
        int indexB = 8;
        for (int i2 = 0; i2 < 8; i2++) {
            if (EditorActivity.QUOTE_CHARS[i2].equals(str2)) {
                indexB = i2;
                break;
            }
        }
        return indexA - indexB;
    }
}
