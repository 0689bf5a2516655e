// Stand-in for ShareSDK (cn.sharesdk), not served here: a third-party sign-in and share service.
// The Wechat platform; see Platform (not available here).
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {
    public static final String NAME = "Wechat";

    public Wechat() {
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected String clientPackage() {
        return "com.tencent.mm";
    }
}
