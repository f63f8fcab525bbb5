package com.talleria.rbtpicker.guievent;

/**
 * Immutable holder for the header text to display.
 */
public class ChangeHeaderEvent {
    private String header;

    public ChangeHeaderEvent(String header) {
        this.header = header;
    }

    public String getHeader() {
        return header;
    }
}
