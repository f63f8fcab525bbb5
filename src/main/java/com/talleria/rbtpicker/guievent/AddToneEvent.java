package com.talleria.rbtpicker.guievent;

import com.talleria.rbtpicker.model.Rbt;
import com.talleria.rbtpicker.modelwrapper.ToneSetting;

/**
 * Requests buying and setting an Rbt, optionally with a ToneSetting that says how to apply it.
 */
public class AddToneEvent {
    private Rbt rbtToBuyAndSet;
    private ToneSetting toneSetting;

    /**
     * Leaves toneSetting null, so handlers must null-check getToneSetting before using it.
     */
    public AddToneEvent(Rbt rbt) {
        this.rbtToBuyAndSet = rbt;
    }


    public AddToneEvent(Rbt rbt, ToneSetting toneSetting) {
        this.rbtToBuyAndSet = rbt;
        this.toneSetting = toneSetting;
    }

    public Rbt getRbt() {
        return rbtToBuyAndSet;
    }

    public ToneSetting getToneSetting() {
        return toneSetting;
    }
}
