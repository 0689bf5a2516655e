/*
 * Implements LogDelegate over android.util.Log. Every public method takes the same path: fetch a
 * LogConfig, return quietly when it reports logging disabled, build the text with format, then
 * write it under the config's tag at the method's level.
 */
package cn.velrovo.utilscore.log;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;

/**
 * Writes through android.util.Log with the tag set in UtilsCore. The config is built on each call,
 * so values set by UtilsCore's builder apply even when LogUtils was loaded before it ran.
 * log: info, logWarning: warn, logThrowable: error (with the throwable), logVerbose: verbose and
 * only when debug is on, logList: info, one line per element.
 */
class DefaultLogDelegate implements LogDelegate {

    @Override
    public LogConfig getConfig() {
        return new LogConfig();
    }

    @Override
    public void log(String message, Object... values) {
        LogConfig config = getConfig();
        if (config.isEnabled()) {
            Log.i(config.getTag(), format(message, values));
        }
    }

    @Override
    public void logThrowable(Throwable throwable, String message, Object... values) {
        LogConfig config = getConfig();
        if (config.isEnabled()) {
            Log.e(config.getTag(), format(message, values), throwable);
        }
    }

    @Override
    public void logList(List lst) {
        LogConfig config = getConfig();
        if (!config.isEnabled()) {
            return;
        }
        // A null list writes the single line "null" instead of failing on size(). For example,
        // ["a", "b"] writes "list of 2", "[0] a" and "[1] b".
        if (lst == null) {
            Log.i(config.getTag(), "null");
            return;
        }
        Log.i(config.getTag(), "list of " + lst.size());
        // Each element is turned into text by string concatenation, so a null element prints as
        // "null".
        for (int i = 0; i < lst.size(); i++) {
            Log.i(config.getTag(), "[" + i + "] " + lst.get(i));
        }
    }

    @Override
    public void logVerbose(String message, Object... values) {
        LogConfig config = getConfig();
        // Both checks must pass, so a verbose line needs logging enabled and debug on.
        if (config.isEnabled() && config.isDebugEnabled()) {
            Log.v(config.getTag(), format(message, values));
        }
    }

    @Override
    public void logWarning(String message, Object... values) {
        LogConfig config = getConfig();
        if (config.isEnabled()) {
            Log.w(config.getTag(), format(message, values));
        }
    }

    // Without values the message is written as it is, so a '%' in it is not taken for a format.
    private static String format(String message, Object... values) {
        // A null message becomes the text "null", so neither String.format nor Log receives null.
        if (message == null) {
            message = "null";
        }
        if (values == null || values.length == 0) {
            return message;
        }
        try {
            // format("id=%d", 5) gives "id=5". format("%d", "x") throws
            // IllegalFormatConversionException, a subtype of IllegalFormatException, so the
            // fallback returns "%d [x]".
            return String.format(message, values);
        } catch (IllegalFormatException e) {
            return message + " " + Arrays.toString(values);
        }
    }
}
