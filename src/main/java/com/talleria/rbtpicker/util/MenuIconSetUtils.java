/*
 * An empty class marked deprecated; it has no members.
 */
package com.talleria.rbtpicker.util;

@Deprecated
public class MenuIconSetUtils {
}
