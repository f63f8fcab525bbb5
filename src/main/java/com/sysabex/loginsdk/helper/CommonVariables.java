package com.sysabex.loginsdk.helper;

/**
 * SDK-wide switches: DEBUG_MODE turns the SDK's logging on, TAG is its log tag.
 */
public class CommonVariables {

    public static boolean DEBUG_MODE = false;
    public static String TAG = "LoginSDK";
}
