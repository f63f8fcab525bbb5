package com.talleria.rbtpicker.event;

/**
 * Empty marker class; its type alone signals a failed subscription.
 */
public class FailSubscribingEvent {
}
