/*
 * A ColorDrawable subclass that only adds a colour constructor; it draws exactly as ColorDrawable
 * does and differs from BlankDrawable only in type.
 */
package cn.velrovo.utilscore.widget;

import android.graphics.drawable.ColorDrawable;

/**
 * Stands in an image view until the real image is loaded: fills its bounds with one colour
 * (0 = transparent) and has no intrinsic size.
 */
public class PlaceholderDrawable extends ColorDrawable {

    public PlaceholderDrawable(int color) {
        super(color);
    }
}
