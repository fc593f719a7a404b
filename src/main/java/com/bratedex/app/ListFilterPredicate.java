package com.bratedex.app;

import com.bratedex.app.ScheduleManager.ScheduleTask;
import com.bratedex.app.ScriptManager.FolderInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Tests whether an element's key is in a list.  Kind 0 checks a
 * {@link ScheduleTask}'s id, any other kind a {@link FolderInfo}'s path.
 */
public final class ListFilterPredicate implements Predicate<Object> {
    public final int kind;
    /**
     * Raw list: contains compares with equals, so keys must be the same type as the id or path.
     */
    public final List keys;

    public ListFilterPredicate(int kind, ArrayList keys) {
        this.kind = kind;
        this.keys = keys;
    }

    @Override
    public boolean test(Object element) {
        // The element must match the kind, or the cast throws. Each lookup scans the whole list.
        if (kind == 0) {
            return keys.contains(((ScheduleTask) element).id);
        }
        return keys.contains(((FolderInfo) element).path);
    }
}
