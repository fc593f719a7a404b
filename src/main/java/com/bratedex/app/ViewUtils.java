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
    public static void checkLooper(d2.f_2 handler) {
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

    public static int computeScrollExtent(x0.b1_2 state, x0.b0_2 orientationHelper, View startChild, View endChild, x0.o0_2 layoutManager, boolean smoothScrollbarEnabled) {
        // Returns 0 when there are no children, the state has no items, or either edge child is
        // missing. The same rule applies to offset and range.
        if (layoutManager.v() == 0 || state.b() == 0 || startChild == null || endChild == null) {
            return 0;
        }
        if (!smoothScrollbarEnabled) {
            // Without smooth scrollbars the extent is a count of positions, inclusive. Visible
            // positions 4 to 9 give 6.
            return Math.abs(x0.o0_2.F(startChild) - x0.o0_2.F(endChild)) + 1;
        }
        int decoratedEnd = orientationHelper.b(endChild) - orientationHelper.d(startChild);
        return Math.min(orientationHelper.g(), decoratedEnd);
    }

    public static int computeScrollOffset(x0.b1_2 state, x0.b0_2 orientationHelper, View startChild, View endChild, x0.o0_2 layoutManager, boolean smoothScrollbarEnabled, boolean reverseLayout) {
        if (layoutManager.v() == 0 || state.b() == 0 || startChild == null || endChild == null) {
            return 0;
        }
        int minPosition = Math.min(x0.o0_2.F(startChild), x0.o0_2.F(endChild));
        int maxPosition = Math.max(x0.o0_2.F(startChild), x0.o0_2.F(endChild));
        // Counts the items before the visible ones. In a reversed layout with 20 items and last
        // visible position 14, that is 20 - 14 - 1 = 5.
        int itemsBefore = reverseLayout ? Math.max(0, (state.b() - maxPosition) - 1) : Math.max(0, minPosition);
        // The smooth offset is itemsBefore times the average visible item size, plus f() -
        // d(startChild). Three items spanning 300 px give 100 px each, so 5 items before is 500 px
        // plus that remainder.
        return !smoothScrollbarEnabled ? itemsBefore : Math.round(itemsBefore * ((float) Math.abs(orientationHelper.b(endChild) - orientationHelper.d(startChild)) / (Math.abs(x0.o0_2.F(startChild) - x0.o0_2.F(endChild)) + 1)) + (orientationHelper.f() - orientationHelper.d(startChild)));
    }

    public static int computeScrollRange(x0.b1_2 state, x0.b0_2 orientationHelper, View startChild, View endChild, x0.o0_2 layoutManager, boolean smoothScrollbarEnabled) {
        if (layoutManager.v() == 0 || state.b() == 0 || startChild == null || endChild == null) {
            return 0;
        }
        // The smooth range is the average visible item size times the item count, so 100 px times
        // 20 items gives 2000.
        return !smoothScrollbarEnabled ? state.b() : (int) ((float) (orientationHelper.b(endChild) - orientationHelper.d(startChild)) / (Math.abs(x0.o0_2.F(startChild) - x0.o0_2.F(endChild)) + 1) * state.b());
    }

    public static float getDistance(EdgeEffect edgeEffect) {
        // EdgeEffect reports distance only from API 31 on. Older versions always report 0.
        if (Build.VERSION.SDK_INT >= 31) {
            return k0.e_2.b(edgeEffect);
        }
        return 0.0f;
    }

    public static final Class getBoxedClass(c6.a_2 kClass) {
        w4.a_2.f(kClass, "<this>");
        Class jClass = ((y5.a_2) kClass).a();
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

    public static x0.r1_2 getComplexColor(TypedArray typedArray, XmlPullParser xmlPullParser, Resources.Theme theme, String attrName, int index) {
        if (hasAttribute(xmlPullParser, attrName)) {
            TypedValue typedValue = new TypedValue();
            typedArray.getValue(index, typedValue);
            int type = typedValue.type;
            // Plain color values need no inflation
            if (type >= 28 && type <= 31) {
                return new x0.r1_2(null, typedValue.data, null);
            }
            Resources resources = typedArray.getResources();
            int resourceId = typedArray.getResourceId(index, 0);
            try {
                x0.r1_2 complexColor = x0.r1_2.e(resources, resourceId, theme);
                if (complexColor != null) {
                    return complexColor;
                }
            } catch (Exception e3) {
                // An inflation failure is logged and falls through to a color of 0.
                Log.e("ComplexColorCompat", "Failed to inflate ComplexColor.", e3);
            }
        }
        return new x0.r1_2(null, 0, null);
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
            return k0.e_2.c(edgeEffect, deltaDistance, displacement);
        }
        // Before API 31 onPull returns nothing, so the whole delta is reported as consumed.
        k0.d_2.a(edgeEffect, deltaDistance, displacement);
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
                throw new IllegalArgumentException(a2.a_2.h("negative size: ", size));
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
            throw new IllegalArgumentException(a2.a_2.h("negative size: ", size));
        }
        return UpdateHelper.formatMessage("%s (%s) must not be greater than size (%s)", desc, Integer.valueOf(index), Integer.valueOf(size));
    }
}
