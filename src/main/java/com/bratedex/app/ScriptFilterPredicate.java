package com.bratedex.app;

import com.bratedex.app.ScheduleManager.ScheduleTask;
import com.bratedex.app.ScriptManager.ScriptInfo;

import java.util.function.Predicate;

/**
 * Predicate holding a search key.
 *
 * <p>Kind 0 matches {@link ScheduleTask} entries by id, kind 1 asks
 * {@link ScriptEngine} whether a {@link ScriptInfo} matches the key, and
 * any other kind matches {@link ScriptInfo} entries by id.
 */
public final class ScriptFilterPredicate implements Predicate<Object> {
    public final String key;
    public final int kind;

    public ScriptFilterPredicate(String key, int kind) {
        this.key = key;
        this.kind = kind;
    }

    @Override
    public boolean test(Object element) {
        // The element must be the type its kind expects, or the cast throws ClassCastException.
        if (kind == 0) {
            return ((ScheduleTask) element).id.equals(key);
        }
        if (kind == 1) {
            // For kind 1, ScriptEngine decides what counts as a match for the key.
            return ScriptEngine.matchesScript(key, (ScriptInfo) element);
        }
        return ((ScriptInfo) element).id.equals(key);
    }
}
