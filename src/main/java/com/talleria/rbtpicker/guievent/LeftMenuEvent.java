package com.talleria.rbtpicker.guievent;

/**
 * Reports whether the left menu is now open or closed; the value is fixed by the constructor.
 */
public class LeftMenuEvent {
    private boolean isLeftMenuOpened = false;

    public LeftMenuEvent(boolean isLeftMenuOpened) {
        this.isLeftMenuOpened = isLeftMenuOpened;
    }

    public boolean getLeftMenuStatus() {
        return isLeftMenuOpened;
    }

}
