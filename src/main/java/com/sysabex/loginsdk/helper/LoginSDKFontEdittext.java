/*
 * EditText that takes its font and colors from the login session when it is created. Every
 * constructor funnels into the three-argument one with lsdkEditTextStyle as the default style
 * attribute. Outside the layout editor, that constructor picks a typeface and applies the
 * session's text and hint colors.
 */
package com.sysabex.loginsdk.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.sysabex.loginsdk.R;
import com.sysabex.loginsdk.pojo.LoginSDKSession;

public class LoginSDKFontEdittext extends AppCompatEditText {
    public LoginSDKFontEdittext(Context context) {
        this(context, null);
    }

    public LoginSDKFontEdittext(Context context, AttributeSet attrs) {
        // Defaulting to the lsdkEditTextStyle theme attribute lets a theme style these fields
        // without per-layout attributes.
        this(context, attrs, R.attr.lsdkEditTextStyle);
    }
    public LoginSDKFontEdittext(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Layout editor previews skip the session and font lookups.
        if (!isInEditMode()) {
            setTypeface(context, attrs, defStyle);
            setUserValues();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private void setUserValues(){
        LoginSDKSession loginSDKSession = LoginSDKSession.getSession();
        setTextColor(loginSDKSession.getPageTextColor());
        setHintTextColor(loginSDKSession.getHintTextColor());
    }

    /**
     * Tries the session's typeface path first, then the font named in the attributes or style,
     * then the bundled default; if all three fail, the inherited typeface stays.
     */
    public void setTypeface(Context context, AttributeSet attrs, int defStyle)
    {
        Typeface tf = null;
        String userTypefacePath = LoginSDKSession.getSession().getTypefacePath();
        if(!TextUtils.isEmpty(userTypefacePath)) {
            tf = TypefaceUtil.getTypeface(context, userTypefacePath, true);
        }
        if(tf == null) {
            tf = TypefaceUtil.getTypeFace(context, attrs, defStyle);
        }
        if(tf == null) {
            tf = TypefaceUtil.getTypeface(context, context.getString(R.string.lsdk_font_sysabex_satura_medium), false);
        }
        if(tf!=null) {
            setTypeface(tf);
        }
    }
}
