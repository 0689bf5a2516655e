// Stand-in for Tencent Bugly Beta (com.tencent.bugly.beta), not served here: the upgrade and Tinker
// hot-patch service. There is no network and no patching: the settings are kept, installTinker installs
// nothing, and checkUpgrade finds no upgrade (the app has no upgrade listener, so nothing is shown).
package com.tencent.bugly.beta;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Beta {
    public static int largeIconId;
    public static int smallIconId;
    public static int defaultBannerId;
    /** Activities over which an upgrade dialog may be shown. */
    public static List<Class<? extends Activity>> canShowUpgradeActs = new ArrayList<>();
    public static boolean enableNotification = true;
    public static boolean autoDownloadOnWifi;

    public static void installTinker() {
        // no patches here
    }

    public static void checkUpgrade() {
        // no upgrade here
    }
}
