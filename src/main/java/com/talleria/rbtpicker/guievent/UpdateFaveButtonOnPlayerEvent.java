package com.talleria.rbtpicker.guievent;

/**
 * Tells the player whether the current tone is now a favourite, so it can update its button state.
 */
public class UpdateFaveButtonOnPlayerEvent {

    private boolean isAdded = false;

    public UpdateFaveButtonOnPlayerEvent(boolean isAdded) {
        this.isAdded = isAdded;
    }

    public boolean isAdded() {
        return isAdded;
    }
}
