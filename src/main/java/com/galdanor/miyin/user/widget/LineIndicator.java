/*
 * Draws a rounded bar along the bottom edge under the current page's title, moved towards the next
 * title by the scroll offset. Title bounds come from onTitlePositions, and the page and offset
 * from onPageScrolled; both only store the values and redraw. The bar spans the whole title or a
 * fixed width around its centre. It is filled with one colour or an even gradient across its
 * current span.
 */
package com.galdanor.miyin.user.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A rounded line at the bottom of the navigator under the selected title; it slides between two
 * titles while the pager scrolls. Filled with one colour, or a left-to-right gradient of several.
 */
public class LineIndicator extends View implements IndicatorView {

    /** The line is as wide as the title. */
    public static final int MODE_MATCH_EDGE = 0;
    /** The line is {@link #setLineWidth(int)} wide, centred under the title. */
    public static final int MODE_EXACTLY = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF lineRect = new RectF();
    private List<Rect> positions = new ArrayList<>();
    private int mode = MODE_MATCH_EDGE;
    private int lineHeight;
    private int lineWidth;
    private int roundRadius;
    private int[] colors;
    private int position;
    private float positionOffset;

    public LineIndicator(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // Defaults are 3 dp high and 10 dp wide, truncated to whole pixels.
        lineHeight = (int) (3 * density);
        lineWidth = (int) (10 * density);
    }

    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
        invalidate();
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
        invalidate();
    }

    public void setRoundRadius(int roundRadius) {
        this.roundRadius = roundRadius;
        invalidate();
    }

    public void setColors(int... colors) {
        this.colors = colors;
        invalidate();
    }

    @Override
    public void onTitlePositions(List<Rect> positions) {
        this.positions = positions;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset) {
        this.position = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (positions.isEmpty()) {
            return;
        }
        // The page index is clamped to the known titles, and next stays on the last title, so
        // scrolling past the end leaves the bar in place.
        int current = Math.min(Math.max(position, 0), positions.size() - 1);
        int next = Math.min(current + 1, positions.size() - 1);
        float left = lineLeft(positions.get(current));
        float right = lineRight(positions.get(current));
        // Each edge moves linearly: in exact mode with width 30 and title centres 100 and 300,
        // offset 0.5 puts the bar from 185 to 215.
        left += (lineLeft(positions.get(next)) - left) * positionOffset;
        right += (lineRight(positions.get(next)) - right) * positionOffset;
        lineRect.set(left, getHeight() - lineHeight, right, getHeight());
        // With no colours set, the paint keeps whatever colour it already had.
        if (colors == null || colors.length == 0) {
            paint.setShader(null);
        } else if (colors.length == 1) {
            paint.setShader(null);
            paint.setColor(colors[0]);
        } else {
            // Created anew on every draw so the gradient spans the bar's current left and right,
            // with the colours spaced evenly.
            paint.setShader(new LinearGradient(left, 0, right, 0, colors, null, Shader.TileMode.CLAMP));
        }
        canvas.drawRoundRect(lineRect, roundRadius, roundRadius, paint);
    }

    private float lineLeft(Rect title) {
        return mode == MODE_EXACTLY ? title.centerX() - lineWidth / 2f : title.left;
    }

    private float lineRight(Rect title) {
        return mode == MODE_EXACTLY ? title.centerX() + lineWidth / 2f : title.right;
    }
}
