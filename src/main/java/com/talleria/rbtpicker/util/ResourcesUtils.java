/*
 * Reads resources through the activity and maps a null id to a fallback: null for drawables and
 * arrays, an empty string for strings, zero for colors and dimensions.
 */
package com.talleria.rbtpicker.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;

public class ResourcesUtils {

    public static Drawable getDrawable(Activity cxt, Integer drawableID) {
        return drawableID == null ? null : cxt.getResources().getDrawable(drawableID);
    }

    public static String getString(Activity cxt, Integer stringID) {
        return stringID == null ? "" : cxt.getResources().getString(stringID);
    }

    /**
     * The extra arguments are used as format arguments for the string resource.
     */
    public static String getString(Activity cxt, Integer stringID, Object... strings) {
        return stringID == null ? "" : cxt.getResources().getString(stringID, strings);
    }

    public static String[] getStringArray(Activity cxt, Integer stringArrayID) {
        return stringArrayID == null ? null : cxt.getResources().getStringArray(stringArrayID);
    }

    public static Integer getColor(Activity cxt, Integer colorID) {
        return colorID == null ? 0 : cxt.getResources().getColor(colorID);
    }

    /**
     * Dividing pixels by display density gives dp, truncated toward zero; 48 px at density 2.0
     * yields 24.
     */
    public static Integer getDimen(Activity cxt, Integer dimenID) {
        return dimenID == null ? 0 : (int) (cxt.getResources().getDimension(dimenID) / cxt
                .getResources().getDisplayMetrics().density);
    }
}
