package com.sysabex.loginsdk.helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Builds button backgrounds from a colour chosen by the host app.
 */
public class DrawableHelper {

    /**
     * A rounded button background in the given ARGB colour, a darker shade while pressed.
     */
    public static Drawable generateButtonSelectorDrawable(Context context, int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        int pressedColor = Color.HSVToColor(Color.alpha(color), hsv);

        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, roundedRect(context, pressedColor));
        selector.addState(new int[]{}, roundedRect(context, color));
        return selector;
    }

    private static GradientDrawable roundedRect(Context context, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(CommonFunctions.convertDipToPx(4, context.getResources()));
        return drawable;
    }
}
