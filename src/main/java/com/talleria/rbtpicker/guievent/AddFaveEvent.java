package com.talleria.rbtpicker.guievent;

import com.talleria.rbtpicker.model.Rbt;

/**
 * Immutable holder for the Rbt that receivers add to favourites.
 */
public class AddFaveEvent {
    private Rbt rbtToFave;

    public AddFaveEvent(Rbt rbt) {
        this.rbtToFave = rbt;
    }

    public Rbt getRbt() {
        return rbtToFave;
    }
}
