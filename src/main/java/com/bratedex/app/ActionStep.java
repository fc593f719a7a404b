/*
 * Holds one recorded step whose integer type selects how toString renders it: 0 click, 1 swipe, 2
 * image search over four coordinates, 3 colour search with a result point, 4 multi-point colour
 * match. Only type is set by the constructor; callers fill in the other public fields afterwards.
 */
package com.bratedex.app;

import java.util.ArrayList;

// 录制过程中的一步操作：坐标、找色或找图的参数
public final class ActionStep {
    /**
     * Fixed at construction; any value outside 0 to 4 renders as "?".
     */
    public final int type;
    public int x1;
    public int y1;
    public int x2;
    public int y2;
    public String label;
    public String colorCode;
    public ArrayList<int[]> colorPoints = new ArrayList<>();
    public ArrayList<String> pointColors = new ArrayList<>();

    public ActionStep(int type) {
        this.type = type;
    }

    @Override
    public final String toString() {
        switch (this.type) {
            case 0:
                return "click(" + this.x1 + ", " + this.y1 + ")";
            case 1:
                // Only types 1 and 2 print x2 and y2; the other types ignore them.
                return "swipe(" + this.x1 + ", " + this.y1 + ", " + this.x2 + ", " + this.y2 + ", 300)";
            case 2:
                return "findImage(…, " + this.x1 + ", " + this.y1 + ", " + this.x2 + ", " + this.y2 + ")";
            case 3:
                return "findColor('" + this.colorCode + "', 16) → (" + this.x1 + ", " + this.y1 + ")";
            // Only the number of colorPoints is printed, not their contents.
            case 4:
                StringBuilder builder = new StringBuilder("multiColor(…, ");
                builder.append(this.colorPoints.size());
                builder.append("点)");
                return builder.toString();
            default:
                return "?";
        }
    }
}
