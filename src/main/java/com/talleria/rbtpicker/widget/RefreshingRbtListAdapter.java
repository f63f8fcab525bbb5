/*
 * Contract for objects that can be told to refresh their list adapters.
 */
package com.talleria.rbtpicker.widget;

public interface RefreshingRbtListAdapter {
    public void refreshAdapters();
}
