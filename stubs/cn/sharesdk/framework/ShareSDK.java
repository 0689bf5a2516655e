// Stand-in for ShareSDK (cn.sharesdk), not served here: a third-party sign-in and share service.
// The platforms are not available here: their sign-in and share report an error, unless a test's own
// call to the test-only setTestAccount has given a platform an account (see Platform).
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.Map;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {
    private static final Map<String, Platform> platforms = new HashMap<>();
    private static final Map<String, Map<String, String>> testAccounts = new HashMap<>();

    /** The platform named name (Wechat.NAME, WechatMoments.NAME, QQ.NAME, QZone.NAME), or null. */
    public static synchronized Platform getPlatform(String name) {
        Platform platform = platforms.get(name);
        if (platform == null && name != null) {
            switch (name) {
                case Wechat.NAME:
                    platform = new Wechat();
                    break;
                case WechatMoments.NAME:
                    platform = new WechatMoments();
                    break;
                case QQ.NAME:
                    platform = new QQ();
                    break;
                case QZone.NAME:
                    platform = new QZone();
                    break;
                // Names other than these four give null here; ShareSDK can also give its other
                // platforms when they are configured.
                default:
                    return null;
            }
            platforms.put(name, platform);
        }
        return platform;
    }

    /**
     * TEST ONLY: gives the platform named platformName an account, so that until clearTestAccounts its
     * client counts as installed, its authorize and showUser complete with this account and its share
     * completes. Nothing in the app calls it.
     */
    public static void setTestAccount(String platformName, String userId, String token, String userName,
                                      String userIcon) {
        setTestAccount(platformName, userId, token, userName, userIcon, null);
    }

    /** TEST ONLY: as above, with more account values (e.g. "unionid", "gender" = "m"/"f"). */
    public static synchronized void setTestAccount(String platformName, String userId, String token,
                                                   String userName, String userIcon, Map<String, String> extras) {
        Map<String, String> account = new HashMap<>();
        if (extras != null) {
            account.putAll(extras);
        }
        account.put(PlatformDb.USER_ID, userId);
        account.put(PlatformDb.TOKEN, token);
        account.put(PlatformDb.USER_NAME, userName);
        account.put(PlatformDb.USER_ICON, userIcon);
        testAccounts.put(platformName, account);
    }

    /** TEST ONLY: removes every test account (the platforms are unavailable again). */
    public static synchronized void clearTestAccounts() {
        testAccounts.clear();
    }

    static synchronized Map<String, String> testAccount(String platformName) {
        Map<String, String> account = testAccounts.get(platformName);
        return account == null ? null : new HashMap<>(account);
    }
}
