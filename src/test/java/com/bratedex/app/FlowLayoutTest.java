/*
 * Checks that FlowLayout places children left to right with horizontal spacing and starts a new
 * row, offset by child height plus line spacing, once the next child would pass the width limit.
 */
package com.bratedex.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.view.View.MeasureSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {
    @Test
    public void wrapsToANewRowWhenTheNextChildWouldPassTheWidth() {
        FlowLayout layout = new FlowLayout(RuntimeEnvironment.getApplication());
        layout.setHorizontalSpacing(10);
        layout.setLineSpacing(5);
        for (int i = 0; i < 3; i++) {
            layout.addView(new View(layout.getContext()), new ViewGroup.LayoutParams(60, 20));
        }
        // Under AT_MOST 140, child 0 spans 0-60 and child 1 starts at 60+10=70 and ends at 130.
        // Child 2 would end at 130+10+60=200, past 140, so it wraps to left 0 and top 20+5=25, and
        // the height is 25+20=45.
        layout.measure(MeasureSpec.makeMeasureSpec(140, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
        assertEquals(70, layout.getChildAt(1).getLeft());
        assertEquals(0, layout.getChildAt(2).getLeft());
        assertEquals(25, layout.getChildAt(2).getTop());
        assertEquals(45, layout.getMeasuredHeight());
    }
}
