/*
 * Accepts exactly the scripts whose folder field is null; any non-null folder value, including an
 * empty one, is rejected.
 */
package com.bratedex.app;

import java.util.function.Predicate;

public final class NoFolderFilter implements Predicate<ScriptManager.ScriptInfo> {
    @Override
    public final boolean test(ScriptManager.ScriptInfo s) {
        return s.folder == null;
    }
}
