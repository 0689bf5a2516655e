/*
 * Formats epoch milliseconds as calendar dates and makes a new SimpleDateFormat on each call,
 * because that class is not thread-safe. In a UTC time zone, 0L gives "1970-01-01".
 */
package cn.velrovo.utilscore.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private DateUtils() {
    }

    /**
     * A timestamp in milliseconds as yyyy-MM-dd in the default time zone; "" for null.
     */
    public static String formatDate(Long timeMillis) {
        if (timeMillis == null) {
            return "";
        }
        return new SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).format(new Date(timeMillis));
    }
}
