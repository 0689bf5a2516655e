/*
 * Sets a view's background through the method that exists at runtime: setBackground from API 16
 * (JELLY_BEAN), and setBackgroundDrawable on older versions.
 */
package cn.velrovo.utilscore.util;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public final class ViewUtils {

    private ViewUtils() {
    }

    public static void setBackgroundCompat(View view, Drawable background) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }
}
