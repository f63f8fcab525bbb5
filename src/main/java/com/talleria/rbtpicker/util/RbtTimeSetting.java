/*
 * Plain holder for a duration in milliseconds and a time-type code.
 */
package com.talleria.rbtpicker.util;

public class RbtTimeSetting {

    public long duration;
    public String timetype;
}
