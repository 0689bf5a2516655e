// Stand-in for ShareSDK (cn.sharesdk), not served here: a third-party sign-in and share service.
// The signed-in account of a platform; empty until a sign-in succeeds.
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.Map;

public class PlatformDb {
    static final String USER_ID = "userID";
    static final String TOKEN = "token";
    static final String USER_NAME = "nickname";
    static final String USER_ICON = "icon";
    static final String USER_GENDER = "gender";

    /**
     * Kept in memory only, so each new process starts signed out; ShareSDK's PlatformDb keeps the
     * account in stored preferences.
     */
    private final Map<String, String> values = new HashMap<>();

    public synchronized String get(String key) {
        return values.get(key);
    }

    public String getUserId() {
        return get(USER_ID);
    }

    public String getToken() {
        return get(TOKEN);
    }

    public String getUserName() {
        return get(USER_NAME);
    }

    public String getUserIcon() {
        return get(USER_ICON);
    }

    /** "m", "f" or null. */
    public String getUserGender() {
        return get(USER_GENDER);
    }

    synchronized void putAll(Map<String, String> account) {
        values.putAll(account);
    }

    synchronized void clear() {
        values.clear();
    }

    synchronized HashMap<String, Object> toMap() {
        return new HashMap<String, Object>(values);
    }
}
