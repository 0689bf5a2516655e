/*
 * Drawable that fills its bounds with an anti-aliased rounded rectangle of one color, with a 20 px
 * corner radius. setBounds builds the rectangle that draw uses, so bounds must be set before the
 * first draw. The stored color is applied to the paint on every draw, so setColor shows on the
 * next draw.
 */
package cn.velrovo.utilscore.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

public class RoundRectDrawable extends Drawable {
    private Paint paint;
    private RectF rect;
    private int color;

    public RoundRectDrawable() {
        super();
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public RoundRectDrawable(final int color) {
        this();
        this.color = color;
    }

    public void setColor(@ColorInt final int color) {
        this.color = color;
    }

    @Override
    public void setBounds(final int left, final int top, final int right,
                          final int bottom) {
        super.setBounds(left, top, right, bottom);
        // Drawable's setBounds(Rect) also comes through this override, so the rectangle tracks
        // every bounds change.
        rect = new RectF(left, top, right, bottom);
    }

    @Override
    public void draw(@NonNull final Canvas canvas) {
        paint.setColor(color);
        canvas.drawRoundRect(rect, 20, 20, paint);
    }

    @Override
    public void setAlpha(final int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent, since the rounded corners leave the bounds' corners unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
