/*
 * Draws three pulsing dots in a row. startPulse lazily builds one looping scale animator per dot,
 * attaches that dot's stored listener and starts it. Each animation tick writes the dot's factor
 * into the shared scales array and requests a redraw, and onDraw scales each circle by that
 * factor. stopPulse detaches the listeners, ends the animators and resets every factor to 1, and
 * the running flag makes repeated starts be ignored. Detaching from the window cancels the
 * animators.
 */
package com.galdanor.miyin.base.ui.refresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.View;

import com.scwang.smartrefresh.layout.util.DensityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BallPulseView extends View {
    /**
     * 圆点运动缩放动画数组
     */
    private ArrayList<ValueAnimator> animators;
    /**
     * 静止时的颜色
     */
    private int normalColor = 0xffeeeeee;
    /**
     * 运动时的颜色
     */
    private int[] animatingColors = new int[]{
            0xffff9dff,
            0xffcdc2ff,
            0xffaaa9b1
    };
    /**
     * 圆点的缩放数组
     */
    private float[] scales = {1, 1, 1};

    private Paint paint;
    /**
     * 运动动画是否正在运行
     */
    private boolean running = false;
    /**
     * 动画监听
     */
    private Map<ValueAnimator, ValueAnimator.AnimatorUpdateListener> updateListeners = new HashMap<>();
    /**
     * 圆圈之间的间隔
     */
    private float spacing = DensityUtil.dp2px(3);


    public BallPulseView(Context context) {
        this(context, null);
    }

    public BallPulseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BallPulseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        paint.setColor(0xffffffff);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Prefers a 22dp square, which resolveSize replaces with the parent's size under an exact
        // spec or clamps under an at-most spec.
        int size = DensityUtil.dp2px(22);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (animators != null) {
            for (int i = 0; i < animators.size(); i++) {
                ValueAnimator animator = animators.get(i);
                animator.cancel();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Three diameters plus two gaps fill the shorter side: at 66px square with 9px spacing,
        // radius = (66 - 18) / 6 = 8 and x = 33 - 25 = 8, giving centers at 8, 33 and 58.
        float radius = (Math.min(getWidth(), getHeight()) - spacing * 2) / 6;
        float x = getWidth() / 2 - (radius * 2 + spacing);
        float y = getHeight() / 2;

        for (int i = 0; i < 3; i++) {

            // Reads indices 0 to 2, so any array passed to setAnimatingColor needs at least three
            // entries.
            paint.setColor(animatingColors[i]);

            // Translating to the dot's center before scaling makes each circle shrink around its
            // own center, and restore undoes both before the next dot.
            canvas.save();
            canvas.translate(x + radius * 2 * i + spacing * i, y);
            canvas.scale(scales[i], scales[i]);
            canvas.drawCircle(0, 0, radius, paint);
            canvas.restore();
        }
    }

    private boolean isAnimating() {
        return running;
    }

    /**
     * 初始化 缩放的圆点
     */
    private void createAnimators() {
        animators = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            final int index = i;
            // Each dot shrinks to 0.6 and back every 750ms, forever, and the 120, 240 and 360ms
            // start delays make the dots pulse in sequence.
            ValueAnimator scaleAnim = ValueAnimator.ofFloat(1, 0.6f, 1);
            scaleAnim.setDuration(750);
            scaleAnim.setRepeatCount(ValueAnimator.INFINITE);
            scaleAnim.setStartDelay(120 * (index + 1));
            // Listeners are kept in the map instead of attached here because stopPulse removes all
            // of them, and each later startPulse re-adds them from this map.
            updateListeners.put(scaleAnim, animation -> updateScale(index, animation));
            animators.add(scaleAnim);
        }
    }

    /**
     * 缩放更新监听
     *
     * @param index     圆点索引
     * @param animation 缩放动画
     */

    private void updateScale(int index, ValueAnimator animation) {
        scales[index] = (float) animation.getAnimatedValue();
        postInvalidate();
    }

    public void setIndicatorColor(@ColorInt int color) {
        paint.setColor(color);
    }

    /**
     * 设置静止时颜色
     *
     * @param color 颜色
     */
    public void setNormalColor(@ColorInt int color) {
        normalColor = color;
        isAnimating();
    }

    /**
     * 设置运动时颜色
     *
     * @param colors 颜色数组
     */
    public void setAnimatingColor(@ColorInt int[] colors) {
        animatingColors = colors;
        isAnimating();
    }

    /**
     * 开启动画
     */
    public void startPulse() {
        if (animators == null) {
            createAnimators();
        }
        if (animators == null) return;
        if (isAnimating()) {
            return;
        }
        for (int i = 0; i < animators.size(); i++) {
            ValueAnimator animator = animators.get(i);
            ValueAnimator.AnimatorUpdateListener updateListener = updateListeners.get(animator);
            if (updateListener != null) {
                animator.addUpdateListener(updateListener);
            }
            animator.start();
        }
        running = true;
    }

    /**
     * 关闭动画
     */
    public void stopPulse() {
        if (animators != null && running) {
            // Listeners are removed before end() so the animators' final values do not reach
            // scales, which is then replaced with all ones.
            running = false;
            for (ValueAnimator animator : animators) {
                if (animator != null) {
                    animator.removeAllUpdateListeners();
                    animator.end();
                }
            }
            scales = new float[]{1, 1, 1};
        }
        setIndicatorColor(normalColor);
    }
}
