// Stand-in for ShareSDK (cn.sharesdk), not served here: a third-party sign-in and share service.
// The listener of a platform's authorize, showUser and share.
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> result);

    void onError(Platform platform, int action, Throwable throwable);

    void onCancel(Platform platform, int action);
}
