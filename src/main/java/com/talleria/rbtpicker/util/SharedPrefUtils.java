/*
 * Stores and reads booleans and ints in one private preferences file named "xmlFile", logging each
 * value with its key as the log tag. Keys not yet stored read back as false or 0.
 */
package com.talleria.rbtpicker.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SharedPrefUtils {

    public static void setSharedBoolean(Activity cxt, String prefName, boolean value) {

        // Getters and setters must use the same file name, or stored values are not found.
        SharedPreferences sharedPref = cxt.getSharedPreferences("xmlFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(prefName, value);
        Log.d(prefName, Boolean.toString(value));
        // commit writes synchronously and blocks until the value is stored, unlike the apply used
        // for integers.
        editor.commit();
    }

    public static boolean getSharedBoolean(Activity cxt, String prefName) {
        SharedPreferences sharedPref = cxt.getSharedPreferences("xmlFile", Context.MODE_PRIVATE);
        boolean defaultValue = false;
        boolean returntoValue = sharedPref.getBoolean(prefName, defaultValue);
        Log.d(prefName, Boolean.toString(returntoValue));
        return returntoValue;
    }

    public static void setSharedInteger(Activity cxt, String prefName, int value) {
        SharedPreferences sharedPref = cxt.getSharedPreferences("xmlFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(prefName, value);
        // apply updates memory at once and writes to disk in the background, so later reads in
        // this process already see the value.
        editor.apply();
        Log.d(prefName, Integer.toString(value));
    }

    public static int getSharedInteger(Activity cxt, String prefName) {
        SharedPreferences sharedPref = cxt.getSharedPreferences("xmlFile", Context.MODE_PRIVATE);
        int defaultValue = 0;
        int returntoValue = sharedPref.getInt(prefName, defaultValue);
        Log.d(prefName, Integer.toString(returntoValue));
        return returntoValue;
    }
}
