/*
 * Formats and compares dates written as "yyyy-MM-dd HH:mm" for tone settings.
 * isToneSettingTimeOver decides whether a setting has expired. getDateDiffenceFromDateString
 * expresses the time left until a date as one count with a unit suffix from resources.
 * convertDateStringToSeekbarValue maps that text to a seek bar step from 0 to 7 by checking which
 * suffix it contains. The two are linked through those suffix strings, so changing the resources
 * changes the seek bar mapping.
 */
package com.talleria.rbtpicker.util;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import com.talleria.rbtpicker.R;
import com.talleria.rbtpicker.modelwrapper.ToneSetting;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtil {
    public static final String DATE_FORMAT = "dd_MMMM";
    private static final String DATE_FORMAT_FOR_SET_RBT = "yyyy-MM-dd HH:mm";
    private static final String LOCALE_CODE_TR = "tr";

    private DateUtil() {

    }

    /**
     * Formats today with "dd_MMMM" under the Turkish locale, so the month name comes out in
     * Turkish.
     */
    public static String getFormattedDateInLocaleTr(String dateFormat) {
        SimpleDateFormat format1 = new SimpleDateFormat(DATE_FORMAT, new Locale(LOCALE_CODE_TR));
        return format1.format(new Date());
    }

    public static String getFormattedNow() {
        SimpleDateFormat format1 = new SimpleDateFormat(DATE_FORMAT_FOR_SET_RBT, new Locale(LOCALE_CODE_TR));
        return format1.format(new Date());
    }

    /**
     * A timetype of "1" never expires. Otherwise the setting is over unless its end time is now or
     * later, and an end time that fails to parse also counts as over.
     */
    public static boolean isToneSettingTimeOver(ToneSetting toneSetting) {
        boolean islessThanNow = true;
        if (toneSetting.timetype.equals("1")) {
            islessThanNow = false;
        } else {
            try {
                // Parses with the default locale and time zone.
                SimpleDateFormat simpleDateformat = new SimpleDateFormat(DATE_FORMAT_FOR_SET_RBT);

                Date endTime = simpleDateformat.parse(toneSetting.endTime);
                Date now = new Date();
                if (endTime.getTime() - now.getTime() >= 0) {
                    islessThanNow = false;
                }
            } catch (ParseException ex) {

            }

        }
        return islessThanNow;
    }

    /*
    * Describe the time left from now until the given date
    */

    @SuppressLint("SimpleDateFormat")
    public static String getDateDiffenceFromDateString(String date, Resources resources) {

        String dateString = "";

        SimpleDateFormat simpleDateformat = new SimpleDateFormat(DATE_FORMAT_FOR_SET_RBT);

        Date endTime = null;
        try {
            endTime = simpleDateformat.parse(date);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        // A date that fails to parse gets the same time-over text as a past date.
        if (endTime == null) {
            dateString = resources.getString(R.string.my_records_list_inner_item_date_time_over);
        } else {
            Date now = new Date();


            long diff = endTime.getTime() - now.getTime();
            if (diff < 0) {
                dateString = resources.getString(R.string.my_records_list_inner_item_date_time_over);
            } else {

                // Whole days, truncated. For example, 1 day 23 hours counts as 1.
                long days = diff / (24 * 60 * 60 * 1000);

                if (days > 0) {

                    // Example: 400 days gives 400 / 365 = 1, so the result is "1" plus the year
                    // suffix.
                    int years = days < 1 ? 0 : (int) days / 365;

                    if (years > 0) {
                        dateString = years + resources.getString(R.string.my_records_list_inner_item_date_subfix_year);

                    } else {

                        // From 30 to 364 days the count is days / 30, so 59 days gives 1. Exactly
                        // 29 days falls to the next branch and is rounded up to one month.
                        int months = days < 1 ? 0 : (int) days / 30;

                        if (months > 0) {
                            dateString = months + resources.getString(R.string.my_records_list_inner_item_date_subfix_month);

                        } else if (days >= 29) {
                            dateString = "1" + resources.getString(R.string.my_records_list_inner_item_date_subfix_month);
                        } else {


                            // From 7 to 28 days the count is days / 7, so 20 days gives 2.
                            int weaks = days < 1 ? 0 : (int) days / 7;

                            if (weaks > 0) {
                                dateString = weaks + resources.getString(R.string.my_records_list_inner_item_date_subfix_week);

                            } else if (days == 6 && diff > 561600000) {
                                // 561,600,000 ms is six and a half days, so a span past 6.5 days
                                // is rounded up to one week.
                                dateString = "1" + resources.getString(R.string.my_records_list_inner_item_date_subfix_week);

                            } else {
                                dateString = days + resources.getString(R.string.my_records_list_inner_item_date_subfix_day);
                            }
                        }
                    }
                } else {

                    // Under a day the count is in hours, rounded up when more than 30 minutes
                    // remain. For example, 5h45m gives 6. At 23h40m the count reaches 24 and
                    // returns "1" plus the day suffix instead.
                    long hours = diff / (1000 * 60 * 60) % 24;

                    if (hours > 0) {
                        long mins = diff / (1000 * 60) % 60;
                        if (mins > 30) {
                            hours++;
                            if (hours == 24) {
                                dateString = "1" + resources.getString(R.string.my_records_list_inner_item_date_subfix_day);
                                return dateString;
                            }
                        }
                        dateString = hours + resources.getString(R.string.my_records_list_inner_item_date_subfix_hour);

                    } else {
                        // Under an hour the count is in minutes, truncated, so 20 seconds gives 0.
                        long minutes = diff / (60 * 1000) % 60;
                        dateString = minutes + resources.getString(R.string.my_records_list_inner_item_date_subfix_min);

                    }
                }

            }
        }
        return dateString;
    }

    // To Convert the remaining time of a date into a Seekbar Value //

    public static int convertDateStringToSeekbarValue(String date, Resources resources) {
        // 4 is the default. The day-suffix branch is empty, so day results keep it.
        int value = 4;
        String dateString = getDateDiffenceFromDateString(date, resources);
        RDALogger.debug("dateString: " + dateString);

        // Suffixes are checked in order and the first match wins.
        if (dateString.contains(resources.getString(R.string.my_records_list_inner_item_date_subfix_month))) {
            value = 6;
        } else if (dateString.contains(resources.getString(R.string.my_records_list_inner_item_date_subfix_week))) {
            value = 5;
        } else if (dateString.contains(resources.getString(R.string.my_records_list_inner_item_date_subfix_day))) {
        } else if (dateString.contains(resources.getString(R.string.my_records_list_inner_item_date_subfix_hour))) {

            long hour = 0;
            try {
                // Strips the literal " saat". For example, "3 saat" gives 3 and then value 2. If
                // the hour suffix text differs, parsing fails, hour stays 0 and the value is 0.
                hour = Long.parseLong(dateString.replace(" saat", ""));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (hour > 4) {
                value = 3;
            } else if (hour > 2) {
                value = 2;
            } else if (hour > 1) {
                value = 1;
            } else {
                value = 0;
            }

        } else if (dateString.contains(resources.getString(R.string.my_records_list_inner_item_date_subfix_min))) {
            value = 0;
        } else {
            // Reached when the text has none of the suffixes, such as the time-over text.
            value = 7;
        }
        return value;

    }
}
