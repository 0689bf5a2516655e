/*
 * Converts dp to pixels and reads the screen size, all from the DisplayMetrics that metrics()
 * picks for the given context.
 */
package cn.velrovo.utilscore.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Density-independent pixels to pixels, rounded to the nearest pixel.
     */
    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the truncating cast rounds a positive result to the nearest pixel:
        // 10dp at density 2.75 is 27.5 + 0.5 = 28.0, which gives 28.
        return (int) (dp * metrics(context).density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        // widthPixels and heightPixels describe the display in its current orientation, so they
        // swap when the device rotates.
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    // A null context falls back to the system resources (same density, screen size of the device).
    private static DisplayMetrics metrics(Context context) {
        Resources resources = context == null ? Resources.getSystem() : context.getResources();
        return resources.getDisplayMetrics();
    }
}
