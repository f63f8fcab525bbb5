package com.talleria.rbtpicker.guievent;

import com.talleria.rbtpicker.model.Rbt;

/**
 * Asks to delete a tone and records, as a nullable Boolean, whether the request came from the
 * user's own tones list.
 */
public class DeleteToneEvent {
    private Rbt tone;
    private Boolean isFromMyRbts;

    public DeleteToneEvent(Rbt tone, Boolean isFromMyRbts) {
        this.tone = tone;
        this.isFromMyRbts = isFromMyRbts;
    }

    public Rbt getTone() {
        return tone;
    }

    /**
     * Returns the stored Boolean unchanged; unboxing a null here throws NullPointerException.
     */
    public Boolean isFromMyRbts() {
        return isFromMyRbts;
    }
}
