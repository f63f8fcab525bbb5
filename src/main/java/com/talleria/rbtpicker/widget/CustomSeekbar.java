package com.talleria.rbtpicker.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * SeekBar that gives out its thumb drawable, so a label can follow the thumb's bounds
 * (ToneDetailsFragment).
 */
public class CustomSeekbar extends SeekBar {

    /**
     * Set through setThumb, which SeekBar also calls while it is constructed.
     */
    private Drawable seekBarThumb;

    public CustomSeekbar(Context context) {
        super(context);
    }

    public CustomSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        seekBarThumb = thumb;
    }

    public Drawable getSeekBarThumb() {
        return seekBarThumb;
    }
}
