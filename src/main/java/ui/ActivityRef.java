package ui;

import android.app.Activity;

/**
 * Holds the screen that owns an adapter (the file manager for FileListAdapter).
 */
public final class ActivityRef {
    public final Activity host;

    public ActivityRef(Activity host) {
        this.host = host;
    }
}
