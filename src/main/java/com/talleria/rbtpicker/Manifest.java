/*
 * Holds the C2D_MESSAGE permission name as a constant.
 */
package com.talleria.rbtpicker;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.talleria.rbtslider.permission.C2D_MESSAGE";
    }
}
