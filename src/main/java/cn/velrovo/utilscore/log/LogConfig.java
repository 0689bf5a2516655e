package cn.velrovo.utilscore.log;

import cn.velrovo.utilscore.UtilsCore;

/**
 * Each value is read from the UtilsCore instance once, when this config object is constructed.
 */
public class LogConfig {
    private boolean enabled = UtilsCore.getInstance().isLogEnabled();
    private boolean debugEnabled = UtilsCore.getInstance().isDebugEnabled();
    private String tag = UtilsCore.getInstance().getLogTag();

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
