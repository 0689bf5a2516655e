/*
 * A ColorDrawable subclass that only adds a colour constructor, so it draws exactly as
 * ColorDrawable does.
 */
package cn.velrovo.utilscore.widget;

import android.graphics.drawable.ColorDrawable;

/**
 * A drawable that fills its bounds with one colour and has no intrinsic size; colour 0 draws
 * nothing (a transparent background, e.g. for a PopupWindow that must have one).
 */
public class BlankDrawable extends ColorDrawable {

    public BlankDrawable(int color) {
        super(color);
    }
}
