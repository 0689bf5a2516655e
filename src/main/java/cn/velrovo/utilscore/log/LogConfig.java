package cn.velrovo.utilscore.log;

import android.text.TextUtils;

import cn.velrovo.utilscore.UtilsCore;

/**
 * Each value is read from the UtilsCore instance once, when this config object is constructed.
 */
public class LogConfig {
    // Logging is on once the app has set a log tag; verbose/debug lines need debug on as well.
    private boolean enabled = !TextUtils.isEmpty(UtilsCore.get().getLogTag());
    private boolean debugEnabled = UtilsCore.get().isDebug();
    private String tag = UtilsCore.get().getLogTag();

    public String getTag() {
        return tag;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
