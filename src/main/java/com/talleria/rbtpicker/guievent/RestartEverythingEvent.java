package com.talleria.rbtpicker.guievent;

/**
 * Field-less marker event; its type alone requests a full restart.
 */
public class RestartEverythingEvent {
    public RestartEverythingEvent() {
    }
}
