/*
 * Static front for logging that keeps callers from holding a delegate. Every call forwards to one
 * DefaultLogDelegate, created once when the class loads and shared by all callers.
 */
package cn.velrovo.utilscore.log;

import java.util.List;

public final class LogUtils {
    private static final LogDelegate delegate = new DefaultLogDelegate();

    public static LogConfig getConfig() {
        return delegate.getConfig();
    }

    public static void log(String message, Object... values) {
        delegate.log(message, values);
    }

    public static void logVerbose(String message, Object... values) {
        // logVerbose goes to the delegate's logThrowable with a null throwable, not to its
        // logVerbose.
        delegate.logThrowable(null, message, values);
    }

    public static void logThrowable(Throwable throwable, String message, Object... values) {
        delegate.logThrowable(throwable, message, values);
    }

    public static void logWarning(String message, Object... values) {
        delegate.logWarning(message, values);
    }

    public static void logDebug(String message, Object... values) {
        // logDebug is the call that reaches the delegate's logVerbose.
        delegate.logVerbose(message, values);
    }

    public static void logList(List lst) {
        delegate.logList(lst);
    }
}
