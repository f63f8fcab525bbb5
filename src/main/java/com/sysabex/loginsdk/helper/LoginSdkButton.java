/*
 * A button that picks its typeface once, when built: a font path from the shared LoginSDKSession
 * first, then whatever the view's attributes and style give, then a bundled font named in a string
 * resource. All constructors funnel into the three-argument one, so buttons from code and from
 * layouts take the same path.
 */
package com.sysabex.loginsdk.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.sysabex.loginsdk.R;
import com.sysabex.loginsdk.pojo.LoginSDKSession;

public class LoginSdkButton extends AppCompatButton {

    public LoginSdkButton(Context context) {
        this(context, null);
    }

    public LoginSdkButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.lsdkButtonStyle);
    }

    public LoginSdkButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Layout editor previews return here, keeping the superclass typeface and not touching the
        // session singleton.
        if (isInEditMode()) {
            return;
        }
        setTypeface(context,attrs,defStyleAttr);
    }

    private void setUserValues() {
        LoginSDKSession session = LoginSDKSession.getSession();
        setTextColor(session.getPageTextColor());
    }

    /**
     * Each fallback runs only if the step before gave null; if all give null the typeface stays as
     * it was.
     */
    public void setTypeface(Context context,AttributeSet attrs, int defaultStyle){
        String typefacePath=LoginSDKSession.getSession().getTypefacePath();
        Typeface typeface=null;
        if(!TextUtils.isEmpty(typefacePath)){
           typeface=TypefaceUtil.getTypeface(context,typefacePath,true);
        }
        if(typeface==null) {
            typeface = TypefaceUtil.getTypeFace(context,  attrs,  defaultStyle);
        }
        if(typeface==null) {
            typeface=TypefaceUtil.getTypeface(context,context.getString(R.string.lsdk_font_sysabex_satura_demi),false);
        }
        if (typeface != null) {
            setTypeface(typeface);
        }
    }
}
