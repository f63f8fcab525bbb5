package com.talleria.rbtpicker.guievent;

/**
 * Tells receivers whether the search page should open or close.
 */
public class SearchPageEvent {
    private boolean willOpen;

    /**
     * The Boolean parameter is unboxed, so passing null throws NullPointerException at
     * construction.
     */
    public SearchPageEvent(Boolean willOpen) {
        this.willOpen = willOpen;
    }

    public boolean isWillOpen() {
        return willOpen;
    }

    public void setWillOpen(boolean willOpen) {
        this.willOpen = willOpen;
    }
}
