/*
 * AppCompatTextView whose text and single compound drawable are drawn centred as one block,
 * because DrawableCenterHelper shifts the canvas first.
 */
package cn.velrovo.utilscore.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class DrawableCenterTextView extends AppCompatTextView {
    public DrawableCenterTextView(Context context) {
        super(context);
    }

    public DrawableCenterTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableCenterTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Must come before super.onDraw, because the canvas translation only moves what is drawn
        // after it.
        DrawableCenterHelper.drawCentered(this, canvas);
        super.onDraw(canvas);
    }
}
