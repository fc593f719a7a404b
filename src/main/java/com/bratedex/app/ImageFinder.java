/*
 * Colour and template matching on a screen-capture bitmap. Each search clamps its region with
 * clampRegion, reads pixels with getPixels, and compares them with colorsEqual or pixelDiff.
 * Matches are built by point as maps in full-frame coordinates. findImages runs a sampled coarse
 * pass, refines the best candidates with similarity, and uses overlaps to keep the matches apart.
 */
package com.bratedex.app;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 找图、找色（在截屏帧上计算）。区域 region = {x, y, w, h}，null 表示整屏；返回的坐标都是整屏坐标。
 * 相似度 = 1 - 平均 RGB 差 / 255；颜色容差 = R、G、B 各自的差都不超过 tolerance。
 */
public final class ImageFinder {

    /** 区域夹到画面内；完全在画面外时返回 null。 */
    public static int[] clampRegion(Bitmap frame, int[] region) {
        return clampRegion(frame.getWidth(), frame.getHeight(), region);
    }

    /**
     * Example: frame 100x50 and region {-10, 40, 30, 20} give x=0, y=40, r=20, b=50, so the result
     * is {0, 40, 20, 10}.
     */
    public static int[] clampRegion(int fw, int fh, int[] region) {
        if (region == null) return new int[]{0, 0, fw, fh};
        int x = Math.max(0, region[0]);
        int y = Math.max(0, region[1]);
        int r = Math.min(fw, region[0] + region[2]);
        int b = Math.min(fh, region[1] + region[3]);
        if (r <= x || b <= y) return null;
        return new int[]{x, y, r - x, b - y};
    }

    /**
     * A leading '#' is added when missing, so "FF0000" and "#FF0000" parse the same.
     * Color.parseColor throws IllegalArgumentException for text it does not recognise.
     */
    public static int parseColor(String color) {
        String c = color.trim();
        if (!c.startsWith("#")) c = "#" + c;
        return Color.parseColor(c);
    }

    public static String colorToHex(int color) {
        // Alpha is masked off, so the result is always six hex digits: 0xFF12AB34 gives "#12AB34".
        return String.format("#%06X", color & 0xFFFFFF);
    }

    /**
     * Alpha is ignored. With tolerance 0, all three channels must match exactly.
     */
    public static boolean colorsEqual(int a, int b, int tolerance) {
        return Math.abs(Color.red(a) - Color.red(b)) <= tolerance
                && Math.abs(Color.green(a) - Color.green(b)) <= tolerance
                && Math.abs(Color.blue(a) - Color.blue(b)) <= tolerance;
    }

    public static Map<String, Object> point(int x, int y) {
        // Insertion order keeps x before y, and findImages appends left, top and similarity after
        // them.
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("x", x);
        p.put("y", y);
        return p;
    }

    /** 区域内按行扫描，第一个与 color 相近的点；max 为 0 时只找一个，否则最多 max 个。 */
    public static List<Map<String, Object>> findColors(Bitmap frame, int color, int tolerance, int[] region, int max) {
        List<Map<String, Object>> found = new ArrayList<>();
        int[] r = clampRegion(frame, region);
        if (r == null) return found;
        // One row buffer is reused for every line of the region.
        int[] row = new int[r[2]];
        for (int y = r[1]; y < r[1] + r[3]; y++) {
            frame.getPixels(row, 0, r[2], r[0], y, r[2], 1);
            for (int i = 0; i < r[2]; i++) {
                if (colorsEqual(row[i], color, tolerance)) {
                    found.add(point(r[0] + i, y));
                    // A max of zero or less counts as 1.
                    if (found.size() >= Math.max(1, max)) return found;
                }
            }
        }
        return found;
    }

    /**
     * 多点找色：points 每项 {dx, dy, color}，相对第一个颜色所在点的偏移；返回满足全部点的第一个基点。
     */
    public static Map<String, Object> multiColor(Bitmap frame, int firstColor, List<int[]> points, int tolerance, int[] region) {
        int[] r = clampRegion(frame, region);
        if (r == null) return null;
        int fw = frame.getWidth();
        int fh = frame.getHeight();
        // The whole frame is copied because offset points may fall outside the region. They are
        // bounds-checked against the frame instead.
        int[] pixels = new int[fw * fh];
        frame.getPixels(pixels, 0, fw, 0, 0, fw, fh);
        for (int y = r[1]; y < r[1] + r[3]; y++) {
            for (int x = r[0]; x < r[0] + r[2]; x++) {
                if (!colorsEqual(pixels[y * fw + x], firstColor, tolerance)) continue;
                boolean all = true;
                for (int[] p : points) {
                    int px = x + p[0];
                    int py = y + p[1];
                    // An offset point that lies outside the frame counts as a mismatch.
                    if (px < 0 || py < 0 || px >= fw || py >= fh || !colorsEqual(pixels[py * fw + px], p[2], tolerance)) {
                        all = false;
                        break;
                    }
                }
                // The scan goes row by row, so the first base point in reading order wins.
                if (all) return point(x, y);
            }
        }
        return null;
    }

    /** 模板放在 (ox, oy) 处的相似度；差值超过 maxDiff 时提前返回 -1。 */
    public static double similarity(int[] img, int iw, int[] tpl, int tw, int th, int ox, int oy, long maxDiff) {
        long diff = 0;
        for (int y = 0; y < th; y++) {
            int ib = (oy + y) * iw + ox;
            int tb = y * tw;
            for (int x = 0; x < tw; x++) {
                diff += pixelDiff(img[ib + x], tpl[tb + x]);
            }
            if (diff > maxDiff) return -1;
        }
        return 1.0 - diff / (3.0 * 255.0 * tw * th);
    }

    public static int pixelDiff(int a, int b) {
        // Alpha is ignored. Example: 0x102030 against 0x000000 gives 16 + 32 + 48 = 96.
        return Math.abs(((a >> 16) & 0xFF) - ((b >> 16) & 0xFF))
                + Math.abs(((a >> 8) & 0xFF) - ((b >> 8) & 0xFF))
                + Math.abs((a & 0xFF) - (b & 0xFF));
    }

    /**
     * 找图：先用模板上约 64 个网格取样点逐位置粗筛（放宽 0.1），再在候选附近逐像素算相似度。返回相似度
     * 不低于 threshold 的匹配（中心点 x、y，左上角 left、top，similarity），按相似度从高到低，互不重叠，
     * 最多 max 个。
     */
    public static List<Map<String, Object>> findImages(Bitmap frame, Bitmap template, double threshold, int[] region, int max) {
        List<Map<String, Object>> result = new ArrayList<>();
        int[] r = clampRegion(frame, region);
        int tw = template.getWidth();
        int th = template.getHeight();
        if (r == null || tw > r[2] || th > r[3]) return result;
        int[] img = new int[r[2] * r[3]];
        // img uses the region width as its stride, so x and y stay local to the region until the
        // output step adds r[0] and r[1] back.
        frame.getPixels(img, 0, r[2], r[0], r[1], r[2], r[3]);
        int[] tpl = new int[tw * th];
        template.getPixels(tpl, 0, tw, 0, 0, tw, th);
        // Example: an 80x40 template gives step 7, and samples at x 3..73 and y 3..38 make 11x6 =
        // 66 points.
        int step = Math.max(1, (int) Math.sqrt(tw * th / 64.0));
        List<int[]> samples = new ArrayList<>();
        for (int y = step / 2; y < th; y += step) {
            for (int x = step / 2; x < tw; x += step) samples.add(new int[]{x, y, tpl[y * tw + x]});
        }
        // A threshold below 0.1 loosens this to 765 per sample, so every position passes the
        // coarse check.
        long coarseMax = (long) ((1 - Math.max(0, threshold - 0.1)) * 3 * 255 * samples.size());
        List<double[]> candidates = new ArrayList<>();
        // The 20000 cap is checked only when a row starts, so the last row can push the list past
        // it.
        for (int y = 0; y + th <= r[3] && candidates.size() < 20000; y++) {
            for (int x = 0; x + tw <= r[2]; x++) {
                long diff = 0;
                for (int[] p : samples) {
                    diff += pixelDiff(img[(y + p[1]) * r[2] + x + p[0]], p[2]);
                    if (diff > coarseMax) break;
                }
                if (diff <= coarseMax) candidates.add(new double[]{diff, x, y});
            }
        }
        // Candidates are sorted by ascending coarse diff, so the closest positions are refined
        // first.
        candidates.sort((a, b) -> Double.compare(a[0], b[0]));
        long fineMax = (long) ((1 - threshold) * 3 * 255 * tw * th);
        List<double[]> matches = new ArrayList<>();
        for (double[] c : candidates) {
            if (matches.size() >= Math.max(1, max)) break;
            // Candidates inside an accepted match are skipped before the costly refinement.
            if (overlaps(matches, c[1], c[2], tw, th)) continue;
            // 取样点之间的偏移粗筛看不出：在 ±step 内找逐像素最相似的位置
            double best = -1;
            int bx = 0, by = 0;
            for (int y = (int) c[2] - step; y <= c[2] + step; y++) {
                for (int x = (int) c[1] - step; x <= c[1] + step; x++) {
                    if (x < 0 || y < 0 || x + tw > r[2] || y + th > r[3]) continue;
                    // Positions past fineMax return -1, so they never replace best.
                    double s = similarity(img, r[2], tpl, tw, th, x, y, fineMax);
                    if (s > best) {
                        best = s;
                        bx = x;
                        by = y;
                    }
                }
            }
            // The refined position may have shifted onto an accepted match, so overlap is checked
            // again.
            if (best >= threshold && !overlaps(matches, bx, by, tw, th)) matches.add(new double[]{best, bx, by});
        }
        // Refinement follows coarse order, so the matches are re-sorted by final similarity.
        matches.sort((a, b) -> Double.compare(b[0], a[0]));
        for (double[] m : matches) {
            // The centre is left + tw/2 with integer division, plus the region offset to get
            // full-frame coordinates.
            Map<String, Object> p = point(r[0] + (int) m[1] + tw / 2, r[1] + (int) m[2] + th / 2);
            p.put("left", r[0] + (int) m[1]);
            p.put("top", r[1] + (int) m[2]);
            // Rounded to three decimals, so 0.95678 becomes 0.957.
            p.put("similarity", Math.round(m[0] * 1000) / 1000.0);
            result.add(p);
        }
        return result;
    }

    public static boolean overlaps(List<double[]> matches, double x, double y, int tw, int th) {
        for (double[] m : matches) {
            // Two positions overlap only when they are closer than the template size on both axes,
            // so positions exactly tw apart do not overlap.
            if (Math.abs(m[1] - x) < tw && Math.abs(m[2] - y) < th) return true;
        }
        return false;
    }
}
