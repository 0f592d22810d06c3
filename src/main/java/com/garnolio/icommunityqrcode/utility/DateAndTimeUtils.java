package com.garnolio.icommunityqrcode.utility;

import android.content.Context;

import com.garnolio.icommunityqrcode.R;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * how to use:
 * DateAndTimeUtils.compareDates(your string date);
 */
public class DateAndTimeUtils {

    //Checks whether an api date, Example: 2016-05-18T13:43:22.695Z, is after the current date
    public static boolean compareDates(String firstDate) {

        boolean firstDateIsAfter = false;

        // An instant equal to now gives false, and so does a string that does not match the API
        // format described at convertStringToDate.
        Date date1 = convertStringToDate(firstDate);
        Date date2 = new Date();
        if (date1 != null && date1.after(date2)) {
            firstDateIsAfter = true;
        }
        return firstDateIsAfter;
    }

    /**
     * The trailing Z is matched as a literal and the zone is forced to UTC, so
     * 2016-05-18T13:43:22.695Z parses as 13:43:22 UTC. Returns null when the text does not match
     * the pattern.
     */
    private static Date convertStringToDate(String d) {

        Date formattedDate = null;
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                Constants.AppConfig.LOCALE);

        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            formattedDate = inputFormat.parse(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * A null date gives an empty string. The pattern comes from the gate_date_format resource.
     */
    public static String convertDateToString(Context context, Date date) {
        String dateAsString = "";
        if (date != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.gate_date_format), Constants.AppConfig.LOCALE);
            dateAsString = dateFormat.format(date);
        }
        return dateAsString;
    }


    /**
     * Shows the instant at a fixed UTC+2 offset with no daylight saving. For example
     * 2016-05-18T13:43:22.695Z gives "Wed, May 18 , 3:43 PM". Day names are always US English,
     * while month names follow the default locale. A date that does not match gives an empty string.
     */
    public static String getFullDate(String apiDate) {

        //Function to convert the api date to readable date
        Date date = convertStringToDate(apiDate);
        if (date == null) {
            return "";
        }

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+02:00"));
        calendar.setTime(date);
        // Calendar months start at 0, which matches the index into getMonths().
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        // display short day of week (eg. Mon)
        String dayName = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);
        String mHour = getHour(apiDate);

        String fullDate = dayName + ", " + getMonth(month) + " " + String.valueOf(day) + " , " + mHour;

        return fullDate;
    }

    private static String getMonth(int month) {
        return new DateFormatSymbols().getMonths()[month];
    }

    /**
     * Uses a 12-hour clock at UTC+2, where hour 0 is shown as 12. For example 00:05 gives "12:05
     * AM" and 12:30 gives "12:30 PM".
     */
    private static String getHour(String apiDate) {
        String minutes = null;

        //Function to convert the api date to readable date
        Date date = convertStringToDate(apiDate);

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+02:00"));
        calendar.setTime(date);

        int hour;
        minutes = String.format("%02d", calendar.get(Calendar.MINUTE));
        String amPm;
        if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
            amPm = "AM";
        } else
            amPm = "PM";

        if (calendar.get(Calendar.HOUR) == 0) {
            hour = 12;
            apiDate = Integer.toString(hour) + ":" + minutes + " " + amPm;
        } else {
            hour = calendar.get(Calendar.HOUR);
            apiDate = Integer.toString(hour) + ":" + minutes + " " + amPm;
        }
        return apiDate;
    }

}
