package com.sysabex.loginsdk.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * TextView of the SDK screens, drawn in the session's font or the SDK's bundled one.
 */
public class LoginSDKFontTextView extends AppCompatTextView {

    public LoginSDKFontTextView(Context context) {
        this(context, null);
    }

    public LoginSDKFontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public LoginSDKFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The layout editor preview keeps the default typeface.
        if (!isInEditMode()) {
            setTypeface(context, attrs, defStyle);
        }
    }

    /**
     * The font of TypefaceUtil.getViewTypeface; if none loads, the default typeface is kept.
     */
    public void setTypeface(Context context, AttributeSet attrs, int defStyle) {
        Typeface tf = TypefaceUtil.getViewTypeface(context, attrs, defStyle);
        if (tf != null) {
            setTypeface(tf);
        }
    }
}
