/*
 * Self-reposting task on a LogPanel's main handler. Kind 0 refreshes scrolling and the minimap
 * every 300 ms; other kinds show export progress every 200 ms. Each kind stops reposting once the
 * panel is cancelled.
 */
package com.bratedex.app;

public final class PeriodicUpdater implements Runnable {
    public final int kind;  // 0 = polling update, 1 = progress poll
    public final LogPanel owner;

    public PeriodicUpdater(LogPanel owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:  // periodic update
                if (owner.cancelled) return;
                owner.refreshScrollState();
                owner.updateHorizontalRange();
                owner.invalidateMinimap();
                owner.mainHandler.postDelayed(this, 300);
                break;
            default:  // progress poll
                if (owner.cancelled || !owner.exporting || owner.hintView == null) return;
                int percent = 0;
                if (owner.exportSize > 0) {
                    CopyProgress st = owner.exportState;
                    // Copied bytes are capped at exportSize so the shown value never passes 100%;
                    // for example, 750 of 1000 bytes gives 75.
                    long processed = st != null ? Math.min(st.bytesCopied, owner.exportSize) : 0L;
                    percent = (int) (processed * 100 / owner.exportSize);
                }
                owner.hintView.setText("正在生成筛选后的日志… " + percent + "%（点击取消）");
                owner.mainHandler.postDelayed(this, 200);
                break;
        }
    }
}
