package com.talleria.rbtpicker.guievent;

import com.talleria.rbtpicker.modelwrapper.ToneSetting;

/**
 * Immutable holder for the ToneSetting that receivers delete.
 */
public class DeleteToneSettingEvent {
    private ToneSetting toneSetting;

    public DeleteToneSettingEvent(ToneSetting toneSetting) {
        this.toneSetting = toneSetting;
    }

    public ToneSetting getToneSetting() {
        return toneSetting;
    }
}
