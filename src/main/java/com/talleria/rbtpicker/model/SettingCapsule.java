/*
 * One tone setting for a caller and time window. toString needs a music box with at least one
 * tone, as it prints the first.
 */
package com.talleria.rbtpicker.model;

public class SettingCapsule
{
    public String timeType;
    public String startTime;
    public String endTime;
    public String settingID;
    public String callerNumber;
    public MusicBox musicBox;

    @Override
    public String toString() {
        return  callerNumber + " : " + endTime + " ::: " + this.musicBox.RBTs.get(0).toString();
    }
}
