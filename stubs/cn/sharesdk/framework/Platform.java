// Stand-in for ShareSDK (cn.sharesdk), not served here: a third-party sign-in and share service.
// A platform (Wechat, WechatMoments, QQ, QZone). It is not available here: authorize, showUser and
// share call the listener's onError (on the main Looper) with a Throwable saying so, and the client
// counts as installed only when its app is installed on the device. Only when a test's own call to the
// test-only ShareSDK.setTestAccount has given this platform an account do they complete with it.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.mob.MobSDK;

import java.util.HashMap;
import java.util.Map;

public abstract class Platform {
    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    public static final int SHARE_WEBPAGE = 4;

    /** What a platform shares. */
    public static class ShareParams {
        private String text;
        private String title;
        private String imageUrl;
        private String site;
        private String siteUrl;
        private String titleUrl;
        private String url;
        private int shareType;

        public ShareParams() {
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getSite() {
            return site;
        }

        public void setSite(String site) {
            this.site = site;
        }

        public String getSiteUrl() {
            return siteUrl;
        }

        public void setSiteUrl(String siteUrl) {
            this.siteUrl = siteUrl;
        }

        public String getTitleUrl() {
            return titleUrl;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getShareType() {
            return shareType;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;
    private boolean ssoDisabled;
    private boolean authValid;
    private ShareParams lastShared;

    protected Platform() {
    }

    public abstract String getName();

    /** The package of the platform's own app. */
    protected abstract String clientPackage();

    public PlatformDb getDb() {
        return db;
    }

    public synchronized PlatformActionListener getPlatformActionListener() {
        return listener;
    }

    public synchronized void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** true: sign in through the web page instead of the platform's app. */
    public synchronized void SSOSetting(boolean disabled) {
        // This flag is stored, but nothing in this stub reads it; in ShareSDK it makes sign-in use
        // a web page instead of the client app.
        ssoDisabled = disabled;
    }

    /** Whether the platform's app is installed (or a test account is set). */
    public boolean isClientValid() {
        // A test account alone makes the client count as valid here, while ShareSDK looks only at
        // the installed client app.
        if (ShareSDK.testAccount(getName()) != null) {
            return true;
        }
        Context context = MobSDK.getContext();
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(clientPackage(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether a signed-in account is kept. */
    public synchronized boolean isAuthValid() {
        return authValid;
    }

    /** Forgets the signed-in account. */
    public synchronized void removeAccount(boolean removeCookie) {
        authValid = false;
        db.clear();
    }

    public void authorize() {
        // No client app or web page is ever opened: without a test account this reports onError,
        // where ShareSDK would start the platform's sign-in.
        signIn(ACTION_AUTHORIZING);
    }

    /** Signs in (if needed) and reports the account; account is ignored (only one's own is shown). */
    public void showUser(String account) {
        signIn(ACTION_USER_INFOR);
    }

    public void share(ShareParams params) {
        // The params are only kept for getLastShared and nothing is sent anywhere, while ShareSDK
        // passes them on to the platform.
        if (ShareSDK.testAccount(getName()) == null) {
            reportUnavailable(ACTION_SHARE);
            return;
        }
        synchronized (this) {
            lastShared = params;
        }
        report(ACTION_SHARE, new HashMap<>());
    }

    /** TEST ONLY: what the last completed share on this platform shared, or null. */
    public synchronized ShareParams getLastShared() {
        return lastShared;
    }

    private void signIn(int action) {
        Map<String, String> account = ShareSDK.testAccount(getName());
        if (account == null) {
            reportUnavailable(action);
            return;
        }
        HashMap<String, Object> result;
        synchronized (this) {
            db.clear();
            db.putAll(account);
            authValid = true;
            result = db.toMap();
        }
        report(action, result);
    }

    private void report(final int action, final HashMap<String, Object> result) {
        mainHandler.post(() -> {
            PlatformActionListener l = getPlatformActionListener();
            if (l != null) {
                l.onComplete(this, action, result);
            }
        });
    }

    private void reportUnavailable(final int action) {
        final Throwable error = new IllegalStateException(getName() + " is not available here");
        mainHandler.post(() -> {
            PlatformActionListener l = getPlatformActionListener();
            if (l != null) {
                l.onError(this, action, error);
            }
        });
    }
}
