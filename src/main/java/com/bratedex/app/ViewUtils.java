package com.bratedex.app;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EdgeEffect;

import org.xmlpull.v1.XmlPullParser;

/**
 * Static argument and state checks plus scroll, color and edge-effect helpers.
 */
public abstract class ViewUtils {
    public static void checkLooper(android.os.Handler handler) {
        Looper looperMyLooper = Looper.myLooper();
        // Throws unless the calling thread's looper is the handler's. A thread with no looper is
        // named "null current looper" in the message.
        if (looperMyLooper != handler.getLooper()) {
            String threadName = looperMyLooper != null ? looperMyLooper.getThread().getName() : "null current looper";
            throw new IllegalStateException("Must be called on " + handler.getLooper().getThread().getName() + " thread, but got " + threadName + ".");
        }
    }

    public static void checkNotEmpty(String str) {
        // TextUtils.isEmpty is true for null and "", but a whitespace-only string passes.
        if (TextUtils.isEmpty(str)) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
    }

    public static void checkArgument(String message, String str) {
        if (TextUtils.isEmpty(str)) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void checkNotNull(Object obj) {
        if (obj == null) {
            throw new NullPointerException("null reference");
        }
    }

    public static void checkNotNull(Object obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
    }

    public static void checkState(String message, boolean condition) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    public static int computeScrollExtent(androidx.recyclerview.widget.RecyclerView.State state, androidx.recyclerview.widget.OrientationHelper orientationHelper, View startChild, View endChild, androidx.recyclerview.widget.RecyclerView.LayoutManager layoutManager, boolean smoothScrollbarEnabled) {
        // Returns 0 when there are no children, the state has no items, or either edge child is
        // missing. The same rule applies to offset and range.
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || startChild == null || endChild == null) {
            return 0;
        }
        if (!smoothScrollbarEnabled) {
            // Without smooth scrollbars the extent is a count of positions, inclusive. Visible
            // positions 4 to 9 give 6.
            return Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1;
        }
        int decoratedEnd = orientationHelper.getDecoratedEnd(endChild) - orientationHelper.getDecoratedStart(startChild);
        return Math.min(orientationHelper.getTotalSpace(), decoratedEnd);
    }

    public static int computeScrollOffset(androidx.recyclerview.widget.RecyclerView.State state, androidx.recyclerview.widget.OrientationHelper orientationHelper, View startChild, View endChild, androidx.recyclerview.widget.RecyclerView.LayoutManager layoutManager, boolean smoothScrollbarEnabled, boolean reverseLayout) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || startChild == null || endChild == null) {
            return 0;
        }
        int minPosition = Math.min(layoutManager.getPosition(startChild), layoutManager.getPosition(endChild));
        int maxPosition = Math.max(layoutManager.getPosition(startChild), layoutManager.getPosition(endChild));
        // Counts the items before the visible ones. In a reversed layout with 20 items and last
        // visible position 14, that is 20 - 14 - 1 = 5.
        int itemsBefore = reverseLayout ? Math.max(0, (state.getItemCount() - maxPosition) - 1) : Math.max(0, minPosition);
        // The smooth offset is itemsBefore times the average visible item size, plus f() -
        // d(startChild). Three items spanning 300 px give 100 px each, so 5 items before is 500 px
        // plus that remainder.
        return !smoothScrollbarEnabled ? itemsBefore : Math.round(itemsBefore * ((float) Math.abs(orientationHelper.getDecoratedEnd(endChild) - orientationHelper.getDecoratedStart(startChild)) / (Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1)) + (orientationHelper.getStartAfterPadding() - orientationHelper.getDecoratedStart(startChild)));
    }

    public static int computeScrollRange(androidx.recyclerview.widget.RecyclerView.State state, androidx.recyclerview.widget.OrientationHelper orientationHelper, View startChild, View endChild, androidx.recyclerview.widget.RecyclerView.LayoutManager layoutManager, boolean smoothScrollbarEnabled) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || startChild == null || endChild == null) {
            return 0;
        }
        // The smooth range is the average visible item size times the item count, so 100 px times
        // 20 items gives 2000.
        return !smoothScrollbarEnabled ? state.getItemCount() : (int) ((float) (orientationHelper.getDecoratedEnd(endChild) - orientationHelper.getDecoratedStart(startChild)) / (Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1) * state.getItemCount());
    }

    public static float getDistance(EdgeEffect edgeEffect) {
        // EdgeEffect reports distance only from API 31 on. Older versions always report 0.
        if (Build.VERSION.SDK_INT >= 31) {
            return edgeEffect.getDistance();
        }
        return 0.0f;
    }

    public static final Class getBoxedClass(kotlin.reflect.KClass kClass) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(kClass, "<this>");
        Class jClass = ((kotlin.jvm.internal.ClassBasedDeclarationContainer) kClass).getJClass();
        // Non-primitive classes are returned unchanged. Primitives, including void, map to their
        // wrapper class.
        if (!jClass.isPrimitive()) {
            return jClass;
        }
        String name = jClass.getName();
        switch (name) {
            case "byte":
                jClass = Byte.class;
                break;
            case "short":
                jClass = Short.class;
                break;
            case "int":
                jClass = Integer.class;
                break;
            case "float":
                jClass = Float.class;
                break;
            case "long":
                jClass = Long.class;
                break;
            case "double":
                jClass = Double.class;
                break;
            case "boolean":
                jClass = Boolean.class;
                break;
            case "char":
                jClass = Character.class;
                break;
            case "void":
                jClass = Void.class;
                break;
        }
        return jClass;
    }

    public static boolean hasAttribute(XmlPullParser xmlPullParser, String str) {
        // Only attributes in the android: namespace are seen.
        return xmlPullParser.getAttributeValue("http://schemas.android.com/apk/res/android", str) != null;
    }

    /**
     * Scans lines until the first blank one and returns the trimmed text after prefix, or "". For
     * "Thread: main\nCrash Time: x\n\n..." and prefix "Thread: ", the result is "main".
     */
    public static String findHeaderValue(String stack, String prefix) {
        int idx = 0;
        while (idx < stack.length()) {
            int nl = stack.indexOf('\n', idx);
            if (nl < 0) nl = stack.length();
            String line = stack.substring(idx, nl).trim();
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length()).trim();
            }
            if (line.isEmpty()) return "";
            idx = nl + 1;
        }
        return "";
    }

    public static TypedArray obtainStyledAttributes(Resources resources, Resources.Theme theme, AttributeSet attributeSet, int[] attrs) {
        // With no theme the attributes are read unthemed, so theme references are not resolved.
        return theme == null ? resources.obtainAttributes(attributeSet, attrs) : theme.obtainStyledAttributes(attributeSet, attrs, 0, 0);
    }

    public static float onPullDistance(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        if (Build.VERSION.SDK_INT >= 31) {
            return edgeEffect.onPullDistance(deltaDistance, displacement);
        }
        // Before API 31 onPull returns nothing, so the whole delta is reported as consumed.
        edgeEffect.onPull(deltaDistance, displacement);
        return deltaDistance;
    }

    public static void checkElementIndex(int index, int size) {
        // Valid range is 0 <= index < size. A negative size is only rejected once the index is not
        // negative.
        if (index >= 0 && index < size) {
            return;
        }
        String strFormatMessage;
        if (index < 0) {
            strFormatMessage = UpdateHelper.formatMessage("%s (%s) must not be negative", "index", Integer.valueOf(index));
        } else {
            if (size < 0) {
                throw new IllegalArgumentException("negative size: " + size);
            }
            strFormatMessage = UpdateHelper.formatMessage("%s (%s) must be less than size (%s)", "index", Integer.valueOf(index), Integer.valueOf(size));
        }
        throw new IndexOutOfBoundsException(strFormatMessage);
    }

    public static void checkPositionIndexes(int start, int end, int size) {
        // Valid when 0 <= start <= end <= size. The message names the first failing check: start
        // bounds, then end bounds, then order.
        if (start < 0 || end < start || end > size) {
            throw new IndexOutOfBoundsException(start < 0 || start > size ? badPositionIndex(start, size, "start index") : end < 0 || end > size ? badPositionIndex(end, size, "end index") : UpdateHelper.formatMessage("end index (%s) must not be less than start index (%s)", Integer.valueOf(end), Integer.valueOf(start)));
        }
    }

    public static String badPositionIndex(int index, int size, String desc) {
        if (index < 0) {
            return UpdateHelper.formatMessage("%s (%s) must not be negative", desc, Integer.valueOf(index));
        }
        if (size < 0) {
            throw new IllegalArgumentException("negative size: " + size);
        }
        return UpdateHelper.formatMessage("%s (%s) must not be greater than size (%s)", desc, Integer.valueOf(index), Integer.valueOf(size));
    }
}
