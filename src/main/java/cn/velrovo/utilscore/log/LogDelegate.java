/*
 * Contract that LogUtils forwards its static calls to: a config, plus message, throwable, list,
 * verbose and warning logging with optional values.
 */
package cn.velrovo.utilscore.log;

import java.util.List;

public interface LogDelegate {
    LogConfig getConfig();

    void log(String message, Object... values);

    void logThrowable(Throwable throwable, String message, Object... values);

    void logList(List lst);

    void logVerbose(String message, Object... values);

    void logWarning(String message, Object... values);

}
