/*
 * Draws a row of equal-width bars whose heights follow one repeating ValueAnimator. Each animation
 * frame stores the animated fraction in phase and invalidates the view, and onDraw asks levelOf
 * for each bar's height at that phase. When no animator is running, every bar falls back to the
 * rest height, so both stop and detaching leave the bars flat.
 */
package com.galdanor.miyin.room.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.galdanor.miyin.R

/**
 * Equaliser bars shown beside the playing track: [start] makes the bars rise and fall, [stop]
 * halts them at a low rest height.
 */
class Indicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    private val barCount = 4
    /**
     * Share of the height that every bar keeps, both at rest and at the bottom of its swing.
     */
    private val restLevel = 0.25f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.colorPrimary)
        style = Paint.Style.FILL
    }
    private var phase = 0f
    private var animator: ValueAnimator? = null

    val isRunning: Boolean
        get() = animator?.isRunning == true

    fun start() {
        // The guard keeps a second call from stacking another animator on the running one.
        if (isRunning) return
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            // One sweep from 0 to 1 takes 900 ms and restarts at once; because |sin| repeats every
            // half cycle, each bar rises and falls twice per sweep.
            duration = 900
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            interpolator = LinearInterpolator()
            addUpdateListener {
                phase = it.animatedValue as Float
                invalidate()
            }
            // Inside apply the animator is the nearest receiver, so this starts the animator
            // rather than calling Indicator.start again.
            start()
        }
    }

    fun stop() {
        animator?.cancel()
        animator = null
        phase = 0f
        invalidate()
    }

    /** Height of bar [index] as a share of the view's height. */
    private fun levelOf(index: Int): Float {
        if (!isRunning) return restLevel
        // Each bar swings on its own offset of the same cycle, so neighbours move out of step.
        val angle = 2 * Math.PI * (phase + index * 0.3f)
        // For example, at phase 0 bar 1 has angle 0.6π and |sin| ≈ 0.95, so it stands at 0.25 +
        // 0.75 × 0.95 ≈ 0.96 of the height, while bar 0 stands at 0.25.
        return restLevel + (1 - restLevel) * Math.abs(Math.sin(angle)).toFloat()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val contentWidth = (width - paddingLeft - paddingRight).toFloat()
        val contentHeight = (height - paddingTop - paddingBottom).toFloat()
        // A view that is not laid out yet, or whose padding fills its whole size, draws nothing.
        if (contentWidth <= 0 || contentHeight <= 0) return
        // Bars and gaps share the width: n bars and n - 1 gaps, a gap being half a bar.
        val barWidth = contentWidth / (barCount + (barCount - 1) * 0.5f)
        val gap = barWidth * 0.5f
        val bottom = paddingTop + contentHeight
        for (i in 0 until barCount) {
            val left = paddingLeft + i * (barWidth + gap)
            val top = bottom - contentHeight * levelOf(i)
            canvas.drawRect(left, top, left + barWidth, bottom, paint)
        }
    }

    override fun onDetachedFromWindow() {
        // Cancelling on detach stops the update listener from invalidating a view that is no
        // longer shown; the next start builds a new animator.
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }
}
