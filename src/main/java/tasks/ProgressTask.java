package tasks;

import com.bratedex.app.LogPanel;

/**
 * Posted to the main thread with a percentage. Kind 2: the log viewer's index build, shown on its
 * loading text until the list replaces it.
 */
public final class ProgressTask implements Runnable {
    public final Object target;
    public final int value;
    public final int kind;

    public ProgressTask(Object target, int value, int kind) {
        this.target = target;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                LogPanel panel = (LogPanel) target;
                // Once the index is applied, a late progress post must not overwrite the list state.
                if (panel.cancelled || panel.indexLoaded || panel.emptyView == null) return;
                panel.emptyView.setText("正在加载日志… " + value + "%");
                return;
            }
        }
    }
}
