package com.sysabex.loginsdk.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.sysabex.loginsdk.R;
import com.sysabex.loginsdk.pojo.LoginSDKSession;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the fonts of the SDK's text views. Both methods return null when no font is found, so the
 * views can fall back to the next source.
 */
public class TypefaceUtil {

    /**
     * Loaded fonts by path; every SDK view asks for the same few fonts.
     */
    private static final Map<String, Typeface> typefaces = new HashMap<>();

    /**
     * Loads the font at path: a file path when isFilePath is true (a font the host app names in
     * the session), otherwise a path inside the assets (the SDK's own fonts).
     */
    public static Typeface getTypeface(Context context, String path, boolean isFilePath) {
        Typeface typeface = typefaces.get(path);
        if (typeface == null) {
            try {
                typeface = isFilePath ? Typeface.createFromFile(path)
                        : Typeface.createFromAsset(context.getAssets(), path);
                typefaces.put(path, typeface);
            } catch (RuntimeException e) {
                LogUtils.logD("font not loaded: " + path + " " + e);
            }
        }
        return typeface;
    }

    /**
     * The font named by the lsdkFontPath attribute, set on the view in XML or in its default
     * style; null when neither sets one.
     */
    public static Typeface getTypeFace(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LoginSDKFont, defStyle, 0);
        String path = typedArray.getString(R.styleable.LoginSDKFont_lsdkFontPath);
        typedArray.recycle();
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return getTypeface(context, path, false);
    }

    /**
     * The font of an SDK text view: the session's font file, then the view's lsdkFontPath (XML or
     * style), then the SDK's bundled medium font; null when none loads.
     */
    public static Typeface getViewTypeface(Context context, AttributeSet attrs, int defStyle) {
        Typeface tf = null;
        String userTypefacePath = LoginSDKSession.getSession().getTypefacePath();
        if (!TextUtils.isEmpty(userTypefacePath)) {
            tf = getTypeface(context, userTypefacePath, true);
        }
        if (tf == null) {
            tf = getTypeFace(context, attrs, defStyle);
        }
        if (tf == null) {
            tf = getTypeface(context, context.getString(R.string.lsdk_font_sysabex_satura_medium), false);
        }
        return tf;
    }
}
