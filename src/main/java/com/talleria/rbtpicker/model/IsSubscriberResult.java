/*
 * Subscription status details: whether the user is a subscriber or gift subscriber, plus the
 * names, price and description of the default and gift packages. Every value is kept as a string
 * as received, and toString lists all of them.
 */
package com.talleria.rbtpicker.model;

public class IsSubscriberResult {

    public String message;
    public String giftSubscriber;
    public String subscriber;
    public String defaultPackageName;
    public String giftPackageName;
    public String defaultPackagePrice;
    public String giftPackageDescription;

    @Override
    public String toString() {
        return "IsSubscriberResult{" +
                "message='" + message + '\'' +
                ", giftSubscriber='" + giftSubscriber + '\'' +
                ", subscriber='" + subscriber + '\'' +
                ", defaultPackageName='" + defaultPackageName + '\'' +
                ", giftPackageName='" + giftPackageName + '\'' +
                ", defaultPackagePrice='" + defaultPackagePrice + '\'' +
                ", giftPackageDescription='" + giftPackageDescription + '\'' +
                '}';
    }
}
