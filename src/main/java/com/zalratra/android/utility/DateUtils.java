/*
 * Static helpers that convert between Date and String using a SimpleDateFormat pattern supplied by
 * the caller, with the default locale and time zone. Null input gives null, and a parse failure is
 * printed and also gives null.
 */
package com.zalratra.android.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static Date parse(String dateString, String dateFormat) {
        if (dateString != null) {
            try {
                // A new formatter on each call, since SimpleDateFormat is not thread-safe and none
                // is shared.
                SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
                return dateFormatter.parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // parses a date-only string with the time fixed at 12:30:00
    public static Date parseAtNoon(String dateString, String dateFormat) {
        if (dateString != null) {
            try {
                // Input and pattern get matching suffixes: with "dd/MM/yyyy" the parsed pattern
                // becomes "dd/MM/yyyy HH:mm:ss".
                dateString = dateString + " 12:30:00";
                dateFormat = dateFormat + " HH:mm:ss";
                SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
                return dateFormatter.parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String formatDate(Date date, String dateFormat) {
        if (date != null) {
            SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
            return dateFormatter.format(date);
        }
        return null;
    }

}
