package com.sysabex.loginsdk.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.sysabex.loginsdk.R;
import com.sysabex.loginsdk.pojo.LoginSDKSession;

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
     * Font fallback order: session typeface path, then the XML attributes or style, then the
     * bundled font. If all three fail, the default typeface is kept.
     */
    public void setTypeface(Context context, AttributeSet attrs, int defStyle) {
        Typeface tf = null;
        String userTypefacePath = LoginSDKSession.getSession().getTypefacePath();
        if (!TextUtils.isEmpty(userTypefacePath)) {
            tf = TypefaceUtil.getTypeface(context, userTypefacePath, true);
        }
        if (tf == null) {
            tf = TypefaceUtil.getTypeFace(context, attrs, defStyle);
        }
        if (tf == null) {
            tf = TypefaceUtil.getTypeface(context, context.getString(R.string.lsdk_font_sysabex_satura_medium), false);
        }
        if (tf != null) {
            setTypeface(tf);
        }
    }
}
