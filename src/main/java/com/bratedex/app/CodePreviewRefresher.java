/*
 * Turns the first recorded action step into a script snippet for the code view. run copies the
 * margin field into the activity's shared margin, then buildCode picks a template from the step's
 * type and the activity's limitRegion, findAll and colorMode flags. regionLiteral trims each
 * margin-widened search rectangle to the screenshot. With no steps the view is blanked, so it
 * never shows a snippet for a step that is gone.
 */
package com.bratedex.app;

import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Live code preview of the generate dialog (kind 8): builds a script of the app's API from the first marked
 * action and the dialog's options (limit region, margin, find all, colour mode) and writes it into the code view.
 */
public final class CodePreviewRefresher implements Runnable {
    public final int kind;
    public final ScreenshotAnalyzerActivity activity;
    public final EditText marginInput;
    public final TextView codeView;

    public CodePreviewRefresher(ScreenshotAnalyzerActivity activity, EditText marginInput, TextView codeView, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.marginInput = marginInput;
        this.codeView = codeView;
    }

    @Override
    public final void run() {
        ScreenshotAnalyzerActivity a = activity;
        // An empty or unreadable margin keeps the last valid one; the value is kept in 0..500 like buildRegionRect.
        try {
            // The result is written to the activity, so buildCode reads it from there. For
            // example, " 650 " is trimmed, parsed and capped to 500.
            a.margin = Math.max(0, Math.min(500, Integer.parseInt(marginInput.getText().toString().trim())));
        } catch (NumberFormatException ignored) {
        }
        if (a.actions.isEmpty()) {
            codeView.setText("");
            return;
        }
        // Only the first step is previewed, whatever the list's length.
        codeView.setText(buildCode(a, a.actions.get(0)));
    }

    /**
     * Selects the snippet by step type: 0 a tap, 1 a swipe, 2 an image search, 3 a colour check or
     * search, and 4 a multi-point colour match. Any other type gives an empty string. The margin m
     * widens search regions on every side.
     */
    public static String buildCode(ScreenshotAnalyzerActivity a, ActionStep step) {
        int m = a.margin;
        switch (step.type) {
            case 0:
                return "click(" + step.x1 + ", " + step.y1 + ");";
            case 1:
                // The generated swipe always carries a duration of 300.
                return "swipe(" + step.x1 + ", " + step.y1 + ", " + step.x2 + ", " + step.y2 + ", 300);";
            case 2: {
                // The image is referred to by the name buildCropFileName gives this step.
                String name = a.buildCropFileName(step);
                // Example: a step from (100,200) to (180,260) with margin 10 asks for {x: 90, y:
                // 190, width: 100, height: 80}, before trimming at the screenshot edges.
                String region = a.limitRegion
                        ? ", " + regionLiteral(a.screenshot, step.x1 - m, step.y1 - m, step.x2 + m, step.y2 + m) : "";
                // With findAll every returned match is clicked in turn. Otherwise the single
                // result is clicked only when one was found.
                if (a.findAll) {
                    return "var list = findImages('" + name + "', 0.8" + region + ");\n"
                            + "for (var i = 0; i < list.length; i++) {\n    click(list[i].x, list[i].y);\n}";
                }
                return "var fg = findImage('" + name + "', 0.8" + region + ");\n"
                        + "if (fg) {\n    click(fg.x, fg.y);\n}";
            }
            case 3: {
                String hex = step.colorCode;
                // Mode 1 tests the recorded point itself with tolerance 16 and uses neither region
                // nor margin. Mode 2 clicks every match, and any other mode clicks the first
                // match.
                if (a.colorMode == 1) {
                    return "if (colorsEqual(pointColor(" + step.x1 + ", " + step.y1 + "), '" + hex + "', 16)) {\n"
                            + "    click(" + step.x1 + ", " + step.y1 + ");\n}";
                }
                // Colour searches build their region with buildRegionRect around the one point,
                // not with regionLiteral.
                String region = a.limitRegion ? ", " + ScreenshotAnalyzerActivity.buildRegionRect(step.x1, step.y1, m) : "";
                if (a.colorMode == 2) {
                    return "var list = findColors('" + hex + "', 16" + region + ");\n"
                            + "for (var i = 0; i < list.length; i++) {\n    click(list[i].x, list[i].y);\n}";
                }
                return "var fc = findColor('" + hex + "', 16" + region + ");\n"
                        + "if (fc) {\n    click(fc.x, fc.y);\n}";
            }
            case 4: {
                // A multi-colour step without points yields no code.
                if (step.colorPoints.isEmpty()) return "";
                int[] base = step.colorPoints.get(0);
                // The bounding box starts at the base point and grows to hold every point, and the
                // margin is then added around it.
                int left = base[0], top = base[1], right = base[0], bottom = base[1];
                StringBuilder offsets = new StringBuilder("[");
                // Every further point is given relative to the base point, with its colour.
                for (int i = 1; i < step.colorPoints.size(); i++) {
                    int[] p = step.colorPoints.get(i);
                    left = Math.min(left, p[0]);
                    top = Math.min(top, p[1]);
                    right = Math.max(right, p[0]);
                    bottom = Math.max(bottom, p[1]);
                    // pointColors is read at the same index as colorPoints, so it needs an entry
                    // for each point. Example: points (50,60), (55,60) and (50,70) give [[5, 0,
                    // c1], [0, 10, c2]] and a box of 50..55 by 60..70.
                    if (i > 1) offsets.append(", ");
                    offsets.append("[").append(p[0] - base[0]).append(", ").append(p[1] - base[1])
                            .append(", '").append(step.pointColors.get(i)).append("']");
                }
                offsets.append("]");
                String region = a.limitRegion
                        ? ", " + regionLiteral(a.screenshot, left - m, top - m, right + m, bottom + m) : "";
                return "var mc = multiColor('" + step.pointColors.get(0) + "', " + offsets + ", 16" + region + ");\n"
                        + "if (mc) {\n    click(mc.x, mc.y);\n}";
            }
            default:
                return "";
        }
    }

    /** The rectangle (left, top)..(right, bottom) kept inside the screenshot, as a region literal. */
    public static String regionLiteral(Bitmap screenshot, int left, int top, int right, int bottom) {
        // Left and top are floored at 0. Right and bottom are capped to the screenshot size only
        // when a screenshot exists.
        left = Math.max(0, left);
        top = Math.max(0, top);
        if (screenshot != null) {
            right = Math.min(screenshot.getWidth(), right);
            bottom = Math.min(screenshot.getHeight(), bottom);
        }
        // Width and height are at least 1, so a rectangle pushed past an edge still gives a
        // one-pixel region. For example, left 90 and right 60 give width 1.
        return "{x: " + left + ", y: " + top + ", width: " + Math.max(1, right - left)
                + ", height: " + Math.max(1, bottom - top) + "}";
    }
}
