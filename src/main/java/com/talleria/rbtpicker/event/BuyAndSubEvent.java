/*
 * Immutable result message for a buy-and-subscribe attempt: a success flag plus an integer error
 * type.
 */
package com.talleria.rbtpicker.event;

public class BuyAndSubEvent {
    private boolean success;
    /**
     * Stays 400 when the one-argument constructor is used, even for success.
     */
    private int errorType = 400;

    public BuyAndSubEvent(boolean success) {
        this.success = success;
    }

    public BuyAndSubEvent(boolean success, int errorType) {
        this.success = success;
        this.errorType = errorType;
    }

    public boolean isSuccessful() {
        return success;
    }

    public int getErrorType() {
        return errorType;
    }
}
