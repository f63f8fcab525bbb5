package com.talleria.rbtpicker.guievent;

/**
 * Carries the msisdn string of the blocked contact to remove.
 */
public class DeleteBlockedNumberEvent {

    private String contactMsisdn;

    public DeleteBlockedNumberEvent(String contact) {
        this.contactMsisdn = contact;
    }

    public String getContactMsisdn() {
        return contactMsisdn;
    }
}
