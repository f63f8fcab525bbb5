/*
 * Treats null, blank text and the word "null" in any case as empty.
 */
package com.talleria.rbtpicker.util;

public class StringUtils {

    public static boolean isEmpty(String string) {
        return string == null || string.equalsIgnoreCase("null") || string.trim().equals("") || string.isEmpty();
    }
}
