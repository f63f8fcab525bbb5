package com.talleria.rbtpicker.util;

import android.content.Context;

import com.sysabex.loginsdk.helper.CommonFunctions;

/**
 * Layout size conversions.
 */
public final class LayoutHelper {

    private LayoutHelper() {
    }

    /**
     * dp to pixels at the screen density, cut down to a whole pixel: 55 dp at density 1.5 gives 82.
     */
    public static int dpToPixel(Context context, int dp) {
        return CommonFunctions.convertDipToPx(dp, context.getResources());
    }
}
