package b3;

import com.bratedex.app.LogPanel;

/**
 * Posted to the main thread after a background step. Kind 1: a log page finished loading (loaded
 * says whether the wanted line is now cached): the rows still blank get their text or ask for
 * their own page, and the scroll state is refreshed. A failed load asks for nothing more, so a
 * file that cannot be read does not loop.
 */
public final class StateRunnable implements Runnable {
    public final Object target;
    public final boolean loaded;
    public final int kind;

    public StateRunnable(Object target, boolean loaded, int kind) {
        this.target = target;
        this.loaded = loaded;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                LogPanel panel = (LogPanel) target;
                if (panel.cancelled) return;
                if (!loaded) return;
                panel.bindVisibleLines(true);
                panel.refreshScrollState();
                return;
            }
        }
    }
}
