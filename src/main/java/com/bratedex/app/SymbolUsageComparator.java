/*
 * Orders symbol entries whose element 0 is the symbol, putting the most-used first. Usage counts
 * come from prefs under "sym_use_" plus the symbol, and a missing key counts as 0.
 */
package com.bratedex.app;

import android.content.SharedPreferences;

import java.util.Comparator;

public final class SymbolUsageComparator implements Comparator {
    public final EditorActivity activity;
    public final SharedPreferences prefs;

    public SymbolUsageComparator(EditorActivity activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
    }

    @Override
    public final int compare(Object a, Object b) {
        String[] entryA = (String[]) a;
        String[] entryB = (String[]) b;
        // Both counts are read from prefs each time the comparator is called, so the order follows
        // whatever is stored when the sort runs.
        int countA = prefs.getInt("sym_use_" + entryA[0], 0);
        int countB = prefs.getInt("sym_use_" + entryB[0], 0);
        if (countA != countB) {
            // Subtracting in the order B minus A sorts by count from highest to lowest; counts of
            // 5 for A and 2 for B give -3, so A comes first.
            return countB - countA;
        }
        // Ties fall back to the symbol's position in the first 8 TIE_BREAK_SYMBOLS. Symbols not
        // among them get 8 and sort after those, and two such symbols compare equal.
        String symbolA = entryA[0];
        int indexA = 8;
        int i = 0;
        while (true) {
            if (i >= 8) {
                break;
            }
            if (EditorActivity.TIE_BREAK_SYMBOLS[i].equals(symbolA)) {
                indexA = i;
                break;
            }
            i++;
        }
        String symbolB = entryB[0];
        int indexB = 8;
        for (int j = 0; j < 8; j++) {
            if (EditorActivity.TIE_BREAK_SYMBOLS[j].equals(symbolB)) {
                indexB = j;
                break;
            }
        }
        return indexA - indexB;
    }
}
