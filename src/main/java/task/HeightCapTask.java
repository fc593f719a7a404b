package task;

import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * Posted on a view after layout. kind 3: caps the import preview's ScrollView at maxHeight pixels
 * (45 % of the screen), so long package lists scroll inside the dialog.
 */
public final class HeightCapTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int maxHeight;

    public HeightCapTask(Object target, int maxHeight, int kind) {
        this.kind = kind;
        this.target = target;
        this.maxHeight = maxHeight;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3: {
                ScrollView scrollView = (ScrollView) target;
                // Only a taller view is shrunk; a short list keeps its natural height.
                if (scrollView.getHeight() > maxHeight) {
                    ViewGroup.LayoutParams lp = scrollView.getLayoutParams();
                    lp.height = maxHeight;
                    scrollView.setLayoutParams(lp);
                }
                return;
            }
        }
    }
}
