package com.talleria.rbtpicker.event;

/**
 * Carries whether to show the subscriber button and a message, both in public mutable fields set
 * once by the constructor.
 */
public class SubscriptionVerifiedEvent {
    public boolean showSubscriberButton;
    public String subscriptionMessage;

    public SubscriptionVerifiedEvent(boolean showSubscriberButton, String subscriptionMessage) {
        this.showSubscriberButton = showSubscriberButton;
        this.subscriptionMessage = subscriptionMessage;
    }
}
