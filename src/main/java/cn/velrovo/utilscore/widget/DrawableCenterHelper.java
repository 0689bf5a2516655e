/*
 * Centres a TextView's text and one compound drawable as a single block by shifting the canvas
 * before the text view draws. drawCentered takes the first non-null drawable in left, top, right,
 * bottom order and pins the view's gravity to that side. drawDrawableAt then measures the
 * text-plus-drawable block and translates the canvas by half the unused space toward the centre.
 * It must run in onDraw before the view's own drawing, because the translation only moves what is
 * drawn afterwards on that canvas.
 */
package cn.velrovo.utilscore.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;

public final class DrawableCenterHelper {

    /**
     * 按Drawable所在的边平移TextView的画布，使文字和Drawable整体居中
     *
     * @param v       TextView
     * @param canvas  TextView的画布
     * @param drawable 所在边的Drawable
     * @param tag      Drawable对应的Gravity，取TOP BOTTOM LEFT Right
     */
    private static void drawDrawableAt(TextView v, Canvas canvas, Drawable drawable, int tag) {
        if (drawable == null) return;
        float textWidth, bodyWidth;
        float textHeight, bodyHeight;
        float dx, dy;
        int padding = v.getCompoundDrawablePadding();
        switch (tag) {
            case Gravity.BOTTOM:
            case Gravity.TOP:
                Paint.FontMetrics fm = v.getPaint().getFontMetrics();

                // Counts one text line's height (descent minus ascent), plus the drawable and the
                // gap between them.
                textHeight = fm.descent - fm.ascent + drawable.getIntrinsicHeight() + padding;
                bodyHeight = textHeight + v.getPaddingTop() + v.getPaddingBottom();
                dx = 0;
                // With the view 200 tall and the body 120, dy is 40: a top block moves down 40 and
                // a bottom block moves up 40, since gravity has pinned the block to that edge.
                dy = (tag == Gravity.BOTTOM ? -1 : 1) * (float) (v.getHeight() - bodyHeight) / 2;
                break;

            case Gravity.LEFT:
            case Gravity.RIGHT:
                textWidth = v.getPaint().measureText(v.getText().toString()) + drawable.getIntrinsicWidth() + padding;
                bodyWidth = textWidth + v.getPaddingLeft() + v.getPaddingRight();
                // Same rule on the horizontal axis, using the width of the whole text measured as
                // one run.
                dx = (tag == Gravity.RIGHT ? -1 : 1) * (float) (v.getWidth() - bodyWidth) / 2;
                dy = 0;
                break;

            default:
                return;
        }

        canvas.translate(dx, dy);
    }

    /**
     * Only one drawable is centred; once one side is found, any drawables on later sides are
     * ignored.
     */
    public static void drawCentered(TextView v, Canvas canvas) {
        Drawable[] ds = v.getCompoundDrawables();
        if (ds.length > 0) {
            if (ds[0] != null) {// left
                v.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                drawDrawableAt(v, canvas, ds[0], Gravity.LEFT);
            } else if (ds[1] != null) {// top
                v.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                drawDrawableAt(v, canvas, ds[1], Gravity.TOP);
            } else if (ds[2] != null) {// right
                v.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                drawDrawableAt(v, canvas, ds[2], Gravity.RIGHT);
            } else if (ds[3] != null) {//bottom
                v.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                drawDrawableAt(v, canvas, ds[3], Gravity.BOTTOM);
            }
        }
    }
}
