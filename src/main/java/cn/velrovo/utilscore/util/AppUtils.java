/*
 * Reads details of the app's own package through a Context: the package manager for the version
 * and the channel meta-data, and Settings.Secure for the device id. Every public method accepts a
 * null context or a missing entry and returns "" or 0 instead of throwing. getAppInfo joins the
 * other lookups into one multi-line string.
 */
package cn.velrovo.utilscore.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Facts about the installed app, read from the package manager.
 */
public final class AppUtils {

    /** Name of the manifest application meta-data that holds the distribution channel. */
    private static final String CHANNEL_META_KEY = "CHANNEL";

    private AppUtils() {
    }

    /**
     * The application meta-data CHANNEL_META_KEY, or "" when the manifest has none.
     */
    public static String getChannel(Context context) {
        if (context == null) {
            return "";
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // metaData is null when the manifest declares no application meta-data at all, hence
            // the null check before get.
            Object channel = metaData == null ? null : metaData.get(CHANNEL_META_KEY);
            // String.valueOf keeps values that are not strings: a numeric manifest value comes
            // back as an Integer, so a channel of 100 still returns "100".
            return channel == null ? "" : String.valueOf(channel);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * The device's Settings.Secure.ANDROID_ID, or "" when it has none.
     */
    public static String getDeviceId(Context context) {
        if (context == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * One line each: package, version name and code, channel, device id.
     */
    public static String getAppInfo(Context context) {
        if (context == null) {
            return "";
        }
        // Example result: "package: com.example.app\nversion: 1.2.0 (12)\nchannel: \ndevice: "
        // followed by the id, with an empty channel when the manifest has none. The package is
        // looked up once for the name and again for the code.
        return "package: " + context.getPackageName()
                + "\nversion: " + getVersionName(context) + " (" + getVersionCode(context) + ")"
                + "\nchannel: " + getChannel(context)
                + "\ndevice: " + getDeviceId(context);
    }

    private static PackageInfo getPackageInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            // Flags 0 ask only for the base PackageInfo, which already holds versionName and
            // versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
