/*
 * Reads device facts from the platform: the SIM operator code through TelephonyManager and the
 * model name from Build. Every failure turns into 0 or "".
 */
package cn.velrovo.utilscore.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * The SIM operator as its MCC+MNC number (for example 46001), or 0 when there is no SIM or
     * the operator is unknown.
     */
    public static int getIspType(Context context) {
        if (context == null) {
            return 0;
        }
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager == null ? null : manager.getSimOperator();
        if (TextUtils.isEmpty(operator)) {
            return 0;
        }
        try {
            // The MCC+MNC string is parsed as a decimal number, so leading zeros are lost: "00101"
            // gives 101.
            return Integer.parseInt(operator);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }
}
