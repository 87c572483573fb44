package com.ixnelin.muse.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/*
* DateUtil.java
* All date utility methods for the app
*/
public class DateUtil {

    /*
     Returns the date in "EEE, MMM dd, yyyy" format from Calendar
     */
    public static String convertCalendarToString(Calendar calendar) {

        // A new formatter is made per call because SimpleDateFormat is not thread-safe. Locale.US
        // keeps day and month names in English.
        SimpleDateFormat date = new SimpleDateFormat("EEE, MMM dd, yyyy", Locale.US);
        return date.format(calendar.getTime());
    }

    /*
     Returns the date in "EEE MMM dd HH:mm:ss z yyyy" format from Calendar
     */
    public static String convertCalendarToFullString(Calendar calendar) {

        SimpleDateFormat date = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
        return date.format(calendar.getTime());
    }

    @SuppressLint("SimpleDateFormat")
    public static Calendar convertStringToCalendar(String dateTime) {

        Calendar calendar = Calendar.getInstance();
        // Locale.US matches the locale used when formatting, so day and month names are parsed
        // in English.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);

        // On a parse error the current time is returned rather than null.
        try {
            calendar.setTime(sdf.parse(dateTime));
        } catch (ParseException e) {
            // ignore
        }
        return calendar;
    }

    public static String convertDateToDefaultString(Context context) {

        DateFormat mFormat;
        final String date_format = android.provider.Settings.System.getString(
                context.getContentResolver(),
                android.provider.Settings.System.DATE_FORMAT);

        // Uses the user's system date format if one is set, else the locale's medium format, and
        // always formats today.
        if (TextUtils.isEmpty(date_format)) {
            mFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        } else {
            mFormat = new SimpleDateFormat(date_format, Locale.US);
        }
        return mFormat.format(new Date());
    }
}
