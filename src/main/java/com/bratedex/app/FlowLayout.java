/*
 * A view group that places its visible children left to right and starts a new row when the next
 * child does not fit the content width. horizontalSpacing separates children and lineSpacing
 * separates rows. onMeasure sizes the view by summing row heights. onLayout then works out the
 * rows again from the measured widths and positions each child, centring rows when alignment is 1.
 * Children on rows past maxRows are collapsed to empty bounds. The setters request a layout only
 * when the value changes; assigning the public fields directly does not request one.
 */
package com.bratedex.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public final class FlowLayout extends ViewGroup {

    public FlowLayout(Context ctx) {
        super(ctx);
    }

    /** The same spacing between children and between rows. */
    public FlowLayout(Context ctx, int spacing) {
        super(ctx);
        this.horizontalSpacing = spacing;
        this.lineSpacing = spacing;
    }

    /** 0 puts each row at the start, 1 centres it. */
    public int alignment;
    /** The most rows shown, 0 for no limit; children of later rows get no space. */
    public int maxRows;

    public int horizontalSpacing;
    public int lineSpacing;

    public void setHorizontalSpacing(int spacing) {
        if (this.horizontalSpacing != spacing) {
            this.horizontalSpacing = spacing;
            requestLayout();
        }
    }

    public void setLineSpacing(int spacing) {
        if (this.lineSpacing != spacing) {
            this.lineSpacing = spacing;
            requestLayout();
        }
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        int widthMode = MeasureSpec.getMode(widthSpec);
        int maxWidth = MeasureSpec.getSize(widthSpec);
        int paddingH = getPaddingLeft() + getPaddingRight();
        // With an UNSPECIFIED width nothing wraps, and all children share a single row.
        int contentWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : Math.max(0, maxWidth - paddingH);

        int rowWidth = 0;
        int rowHeight = 0;
        int maxLineWidth = 0;
        int totalHeight = 0;
        // With no visible children, both the height and the widest row stay 0, so the size is the
        // padding alone.
        int rows = 1;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;

            measureChild(child, widthSpec, heightSpec);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // Spacing goes only between children. Example: a row 100 wide plus a 50-wide child
            // with spacing 8 gives 158; a content width of 150 makes that child start a new row.
            int nextRowWidth = rowWidth == 0 ? childWidth : rowWidth + horizontalSpacing + childWidth;
            // The rowWidth > 0 test lets a child wider than the content sit alone on its row
            // instead of leaving an empty row before it.
            if (nextRowWidth > contentWidth && rowWidth > 0) {
                // A row past maxRows is not shown: this child and the rest take no space.
                if (maxRows > 0 && rows >= maxRows) break;
                rows++;
                // Closes the finished row: its height plus lineSpacing is added to the total, and
                // the child starts the next row.
                totalHeight += rowHeight + lineSpacing;
                maxLineWidth = Math.max(maxLineWidth, rowWidth);
                rowWidth = childWidth;
                rowHeight = childHeight;
            } else {
                rowWidth = nextRowWidth;
                rowHeight = Math.max(rowHeight, childHeight);
            }
        }

        // The last row is never closed inside the loop, so its height and width are added here.
        totalHeight += rowHeight;
        maxLineWidth = Math.max(maxLineWidth, rowWidth);

        // EXACTLY keeps the given width. Otherwise the widest row plus padding is used, and
        // resolveSize caps it at an AT_MOST limit.
        int resolvedWidth = widthMode == MeasureSpec.EXACTLY ? maxWidth : maxLineWidth + paddingH;
        setMeasuredDimension(
                resolveSize(resolvedWidth, widthSpec),
                resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightSpec)
        );
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Wraps against the laid-out width, not the measure spec.
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int count = getChildCount();
        // First pass: the row of each child and the width of each row, by the wrap rule of
        // onMeasure. Second pass: place them, each row moved right by half its free space when
        // centred.
        int[] rowOf = new int[count];
        // Rows can never outnumber the children, so count + 1 entries keep every row index in
        // range.
        int[] rowWidths = new int[count + 1];
        int row = 0;
        int x = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;
            int childWidth = child.getMeasuredWidth();
            // Here x includes the spacing after the previous child, so x + childWidth matches
            // onMeasure's nextRowWidth.
            if (x > 0 && x + childWidth > contentWidth) {
                row++;
                x = 0;
            }
            rowOf[i] = row;
            // Each child overwrites this entry, so it ends as the row's full width without the
            // trailing spacing.
            rowWidths[row] = x + childWidth;
            x += childWidth + horizontalSpacing;
        }

        int y = getPaddingTop();
        int rowHeight = 0;
        int currentRow = -1;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;
            // Children on hidden rows get zero-size bounds at the origin and draw nothing.
            if (maxRows > 0 && rowOf[i] >= maxRows) {
                child.layout(0, 0, 0, 0);
                continue;
            }
            if (rowOf[i] != currentRow) {
                if (currentRow >= 0) {
                    y += rowHeight + lineSpacing;
                }
                currentRow = rowOf[i];
                rowHeight = 0;
                // Example: content 300 wide and a row 200 wide give an offset of 50. Math.max
                // keeps an over-wide row at the start.
                x = getPaddingLeft() + (alignment == 1 ? Math.max(0, (contentWidth - rowWidths[currentRow]) / 2) : 0);
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Children are top-aligned within their row.
            child.layout(x, y, x + childWidth, y + childHeight);
            x += childWidth + horizontalSpacing;
            rowHeight = Math.max(rowHeight, childHeight);
        }
    }

    @Override
    public final ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Used for children added without layout params.
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
