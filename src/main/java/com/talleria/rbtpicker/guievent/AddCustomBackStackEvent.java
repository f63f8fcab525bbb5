package com.talleria.rbtpicker.guievent;

import android.support.v4.app.Fragment;

/**
 * Immutable holder for a Fragment that receivers add to a custom back stack.
 */
public class AddCustomBackStackEvent {
    private Fragment fragment;

    public AddCustomBackStackEvent(Fragment fragment) {
        this.fragment = fragment;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
