/*
 * Copies one SettingCapsule into public fields for display. The tone's id and name arrive
 * separately through setRbtFields. Three string forms serve as short, debug and list labels.
 */
package com.talleria.rbtpicker.modelwrapper;

import com.talleria.rbtpicker.model.Rbt;
import com.talleria.rbtpicker.model.SettingCapsule;

public class ToneSetting {
    public boolean isForEveryone = false;
    public String settingID;
    public String startTime;
    public String endTime;
    public String callerNumber;
    public String toneId;
    public String toneName;
    public String timetype;


    public ToneSetting(SettingCapsule originSetting) {
        settingID = originSetting.settingID;
        startTime = originSetting.startTime;
        endTime = originSetting.endTime;
        callerNumber = originSetting.callerNumber;
        // The capsule's callerNumber must be non-null, since isEmpty on null throws
        // NullPointerException. An empty value means the setting covers every caller. It is
        // swapped for the label "Herkese" and isForEveryone is set, so later code should test the
        // flag rather than emptiness.
        if (callerNumber.isEmpty()) {
            callerNumber = "Herkese";
            isForEveryone = true;
        }
        timetype = originSetting.timeType;
    }

    public String settingToString() {
        return "(" + callerNumber + ":" + endTime + ")";
    }

    /**
     * Until this runs, toneId and toneName stay null, and toLongString prints "null" in the
     * bracket.
     */
    public void setRbtFields(Rbt originRbt) {
        toneId = originRbt.toneId;
        toneName = originRbt.toneName;
    }

    public String toLongString() {
        return " ToneSetting:" + settingID + " [" + toneId + ":" + toneName + "] (" + callerNumber + ":" + startTime + ":" + endTime + ")";
    }

    @Override
    public String toString() {
        return "(" + callerNumber + ":" + startTime + ":" + endTime + ") " + timetype;
    }
}
