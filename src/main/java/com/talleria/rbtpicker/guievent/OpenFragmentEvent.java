package com.talleria.rbtpicker.guievent;

import android.support.v4.app.Fragment;

/**
 * Asks receivers to show a Fragment and records whether the request came from the menu, which
 * handlers can check to treat the two paths differently.
 */
public class OpenFragmentEvent {
    private Fragment fragment;
    /**
     * Defaults to true, so the one-argument constructor marks the request as coming from the menu.
     */
    private boolean runnedFromMenu = true;

    public OpenFragmentEvent(Fragment fragment) {
        this.fragment = fragment;
    }

    public OpenFragmentEvent(Fragment fragment, boolean runnedFromMenu) {
        this.fragment = fragment;
        this.runnedFromMenu = runnedFromMenu;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public boolean isRunnedFromMenu() {
        return runnedFromMenu;
    }

    public void setRunnedFromMenu(boolean runnedFromMenu) {
        this.runnedFromMenu = runnedFromMenu;
    }
}
