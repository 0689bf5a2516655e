// Stand-in for Tencent Bugly (com.tencent.bugly), not served here: a crash-report and upgrade service.
// Nothing is reported or sent; init and the channel are kept, and init starts Beta's upgrade offer.
package com.tencent.bugly;

import android.content.Context;

public class Bugly {
    private static String appId;
    private static boolean debug;
    private static String appChannel;

    /**
     * Only the id, the debug flag and the upgrade hook are kept here. The real SDK's init also
     * installs its crash handler and starts reporting, which this stub never does.
     */
    public static synchronized void init(Context context, String appId, boolean isDebug) {
        Bugly.appId = appId;
        Bugly.debug = isDebug;
        if (context.getApplicationContext() instanceof android.app.Application) {
            com.tencent.bugly.beta.Beta.install((android.app.Application) context.getApplicationContext());
        }
    }

    public static synchronized void setAppChannel(Context context, String channel) {
        appChannel = channel;
    }
}
