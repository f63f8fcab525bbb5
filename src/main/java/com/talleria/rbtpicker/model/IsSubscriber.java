/*
 * Subscription check answer wrapping one result object.
 */
package com.talleria.rbtpicker.model;

public class IsSubscriber {

    public IsSubscriberResult result;

    @Override
    public String toString() {
        return "IsSubscriber{" +
                "result=" + result +
                '}';
    }
}
