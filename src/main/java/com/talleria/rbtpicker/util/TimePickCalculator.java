package com.talleria.rbtpicker.util;

public class TimePickCalculator {

    private TimePickCalculator() {
    }

    /**
     * Maps a time pick choice to a setting with the duration in milliseconds
     * and the timer type.
     * 1 hour 3600000
     * 2 hour 7200000
     * 4 hour 14400000
     * 8 hour 28800000
     * 1 day 86400000
     * 1 week 604800000
     * 1 month 2678400000
     * 6 month 16070400000
     * Unknown choices get no duration and timetype 1.
     */
    public static RbtTimeSetting pickTime(String timeUnit) {

        // 1000L makes every constant long. MONTH is a fixed 31 days, 31 × 86400000 = 2678400000,
        // which is above the int maximum.
        final long HOUR = 60 * 60 * 1000L;
        final long DAY = HOUR * 24;
        final long WEEK = DAY * 7;
        final long MONTH = DAY * 31;


        RbtTimeSetting rts = new RbtTimeSetting();
        // Choices "0" to "6" keep type "6". "7" and unknown choices switch to "1".
        rts.timetype = "6"; // default timer type

        // Switching on a null String throws NullPointerException.
        switch (timeUnit) {
            case "0":
                rts.duration = 1 * HOUR;
                break;
            case "1":
                rts.duration = 2 * HOUR;
                break;
            case "2":
                rts.duration = 4 * HOUR;
                break;
            case "3":
                rts.duration = 8 * HOUR;
                break;
            case "4":
                rts.duration = 1 * DAY;
                break;
            case "5":
                rts.duration = 1 * WEEK;
                break;
            case "6":
                rts.duration = 1 * MONTH;
                break;
            case "7":
                rts.duration = 6 * MONTH;
                rts.timetype = "1";
                break;
            default:
                // duration keeps its field default of 0.
                rts.timetype = "1";
        }
        return rts;
    }
}
