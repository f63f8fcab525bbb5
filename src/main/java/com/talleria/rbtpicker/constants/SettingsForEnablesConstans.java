/*
 * Compile-time feature flags; most logging switches are ANDed with DEBUG_MODE, so clearing
 * DEBUG_MODE turns them off together.
 */
package com.talleria.rbtpicker.constants;

public class SettingsForEnablesConstans {


    public final static boolean DEBUG_MODE = true;
    public final static boolean ENABLED_FULL_DEBUG_MODE_FOR_BE = false;
    /**
     * As static final constants these are inlined into classes that read them, so changing one
     * needs those classes recompiled.
     */
    public final static boolean ENABLE_PICASSO_LOGGING = DEBUG_MODE && false;
    public final static boolean ENABLE_LIFE_CYCLE_LOG = DEBUG_MODE && true;
    public final static boolean ENABLE_PICTURE_CACHE_LOG = DEBUG_MODE && false;
    public final static boolean ENABLE_FABRIC = false;
    public final static boolean ENABLE_ADJUST_LOG = false;

}
