// Stand-in for Tencent Bugly Beta (com.tencent.bugly.beta), not served here: the upgrade and Tinker
// hot-patch service. There is no network and no patching: the settings are kept and installTinker
// installs nothing. The upgrade the service would offer is set by a test (setTestUpgrade; none by
// default). Once Bugly.init has run, an offered upgrade is shown once, as a dialog, over the first
// activity of canShowUpgradeActs that comes to the front; checkUpgrade shows it over the activity
// in front, or says there is none. The dialog's update button downloads nothing: it closes the dialog.
package com.tencent.bugly.beta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Beta {
    public static int largeIconId;
    public static int smallIconId;
    public static int defaultBannerId;
    /** Activities over which an upgrade dialog may be shown. */
    public static List<Class<? extends Activity>> canShowUpgradeActs = new ArrayList<>();
    /**
     * enableNotification, autoDownloadOnWifi, smallIconId and defaultBannerId are never read in
     * this stub. The SDK uses them for its download notification, for downloading on Wi-Fi by
     * itself and for the dialog's banner.
     */
    public static boolean enableNotification = true;
    public static boolean autoDownloadOnWifi;

    private static String upgradeVersion;
    private static String upgradeNote;
    private static boolean upgradeShown;
    private static Activity front;
    private static Application installed;

    public static void installTinker() {
        // no patches here
    }

    /** Checks for an upgrade now (the user asked): the dialog over the activity in front, else a "none" toast. */
    public static void checkUpgrade() {
        if (front == null) {
            return;
        }
        if (upgradeVersion == null) {
            Toast.makeText(front, "当前已是最新版本", Toast.LENGTH_SHORT).show();
        } else {
            showUpgrade(front);
        }
    }

    /** Test hook (not part of the vendor's API): the upgrade the service offers (null: none). */
    public static synchronized void setTestUpgrade(String versionName, String note) {
        upgradeVersion = versionName;
        upgradeNote = note;
        upgradeShown = false;
    }

    /** Called by Bugly.init: follows the activities to offer the upgrade over an allowed one. */
    public static synchronized void install(Application app) {
        if (installed == app) {
            return;
        }
        installed = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                front = activity;
                if (upgradeVersion != null && !upgradeShown && canShowUpgradeActs.contains(activity.getClass())) {
                    showUpgrade(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (front == activity) {
                    front = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private static void showUpgrade(Activity activity) {
        upgradeShown = true;
        // Both buttons only close the dialog here. The SDK's upgrade dialog would start
        // downloading the new package when its update button is pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + upgradeVersion)
                .setMessage(upgradeNote)
                .setNegativeButton("以后再说", null)
                .setPositiveButton("立即更新", null);
        if (largeIconId != 0) {
            builder.setIcon(largeIconId);
        }
        builder.show();
    }
}
