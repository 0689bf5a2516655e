// Stand-in for Baidu Mobile Statistics (com.baidu.mobstat), not served here: an analytics service.
// Nothing is recorded or sent, and no threads are started.
package com.baidu.mobstat;

import android.content.Context;

import java.util.Map;

public class StatService {

    public static void onEvent(Context context, String eventId, String label, int acc) {
    }

    public static void onEvent(Context context, String eventId, String label, int acc, Map<String, String> attributes) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void setAppChannel(Context context, String channel, boolean saveChannelWithCode) {
    }

    public static void setLogSenderDelayed(int delaySeconds) {
    }

    public static void setDebugOn(boolean debugOn) {
    }

    public static void enableDeviceMac(Context context, boolean enable) {
    }
}
