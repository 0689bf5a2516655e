/*
 * Writes a duration into a caller-supplied pattern as whole minutes and remaining seconds.
 */
package cn.velrovo.utilscore.util;

import java.util.Locale;

public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * A duration in milliseconds written into pattern: "min" becomes the whole minutes and "sec"
     * the remaining seconds, each at least two digits; "min:sec" gives for example "03:07".
     */
    public static String formatDuration(long durationMillis, String pattern) {
        // Negative input is clamped to zero and the division drops the milliseconds: 187999 ms
        // gives 187 s, which is 3 min 7 s. Minutes are not capped at 59, so 3725000 ms gives
        // "62:05".
        long totalSeconds = Math.max(0L, durationMillis) / 1000L;
        // Locale.US keeps ASCII digits whatever the device locale is.
        String minutes = String.format(Locale.US, "%02d", totalSeconds / 60L);
        String seconds = String.format(Locale.US, "%02d", totalSeconds % 60L);
        // "min" is replaced before "sec", and both must appear in the pattern literally; text
        // without them is returned unchanged.
        return pattern.replace("min", minutes).replace("sec", seconds);
    }
}
