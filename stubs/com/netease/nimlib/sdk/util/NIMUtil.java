// Stand-in for the NetEase NIM SDK (not served): process helpers. The in-process IM runs no separate service process.
package com.netease.nimlib.sdk.util;

import android.content.Context;

public final class NIMUtil {
    private NIMUtil() {
    }

    /** Always true: there is only the app's own process. */
    public static boolean isMainProcess(Context context) {
        // Ignores context; the SDK compares process name with package name.
        return true;
    }
}
