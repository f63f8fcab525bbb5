/*
 * Shared base for the SDK's fragments. It holds the intent key and the property-map keys for
 * common dialog texts, and routes lookups through CommonFunctions so subclasses read property-map
 * text with one call.
 */
package com.sysabex.loginsdk.fragment;

import android.support.v4.app.Fragment;

import com.sysabex.loginsdk.helper.CommonFunctions;

/**
 * Base class holding common constants and methods for the SDK fragments.
 */
public class BaseFragment extends Fragment {
    protected static final String KEY_INTENT_ITEM ="item";

    public static final String KEY_PM_ALERT_ERROR_TITLE="tr.alert.error.title";
    public static final String KEY_PM_COMMON_OK="tr.common.ok";
    public static final String KEY_PM_COMMON_DISMISS="tr.common.dismiss";
    public static final String KEY_PM_COMMON_CLOSE="tr.common.close";
    public static final String KEY_PM_COMMON_BACK="tr.common.back";

    /**
     * Passes the key unchanged to CommonFunctions.getProperyMapValue and returns its result.
     */
    protected String getPropertyMapValue(String key){
        return CommonFunctions.getProperyMapValue(key);
    }
}
