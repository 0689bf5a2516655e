/*
 * Draws fading, expanding halo images at a given point. drawHalo borrows a view from
 * HaloImagePool, gives it a HaloDrawable and centres it on the sender point. It then animates the
 * view to transparent and 1.6 times its scale over 2.5 seconds. When the animation ends, the view
 * is removed from the layout and returned to the pool, but only if it was still a child. The pool
 * resets a view's transform on each borrow, and the pool and loader are disposed when the view
 * leaves the window.
 */
package com.galdanor.miyin.room.widget

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.galdanor.lib_common.utils.ObjectPool
import java.lang.ref.WeakReference
import java.util.Random

open class RoomHaloView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), AnimManager.HaloView {
    /**
     * The two shades that drawHalo picks from at random when randomColor is set.
     */
    private val colors = mutableListOf<Int>()
    private var pool: HaloImagePool? = null
    private val svgaLoader = SvgaCache()

    init {
        init(context)
    }

    private fun init(context: Context) {
        pool = HaloImagePool(context)
        colors.apply {
            add(Color.parseColor("#7f4fc9"))
            add(Color.parseColor("#682cbf"))
        }
    }


    /**
     * The margins centre the view on the point. Example: size 100 at (300, 500) gives margins 250
     * and 450, so the box is 250..350 by 450..550. A view that is already a child is left where it
     * is. A new child is measured and laid out by hand, because addViewInLayout does not request a
     * layout pass. Index 0 puts it beneath the existing children.
     */
    private fun placeView(v: ImageView, width: Int, height: Int, point: Point, scaleType: ImageView.ScaleType) {
        val lp = FrameLayout.LayoutParams(width, height).apply {
            leftMargin = point.x - width / 2
            topMargin = point.y - height / 2
        }
        v.apply {
            this.scaleType = scaleType
            visibility = View.VISIBLE
            if (indexOfChild(v) == -1) {
                measure(toWidthSpec(width), toHeightSpec(height))
                layout(lp.leftMargin, lp.topMargin, lp.leftMargin + width, lp.topMargin + height)
                addViewInLayout(v, 0, lp, true)
            }
        }
    }

    /**
     * AT_MOST lets the halo measure smaller than, but never larger than, the requested size.
     */
    private fun toWidthSpec(size: Int): Int = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST)

    private fun toHeightSpec(size: Int): Int = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST)

    /**
     * Returns true only when this call actually removed the view, so the caller releases each view
     * to the pool at most once per draw.
     */
    private fun removeHaloView(view: OkSvgaImageView): Boolean {
        if (view.isDetached)
            return false
        return if (indexOfChild(view) < 0) {
            false
        } else {
            removeViewInLayout(view)
            true
        }
    }

    override fun drawHalo(sender: Point, level: Int, size: Int, randomColor: Boolean) {
        // Halos are drawn only from level 15 with a positive size, which also sets the halo's
        // width, height and half-size radius argument.
        if (level >= 15 && size > 0) {
            pool!!.run {
                val haloView = borrowView()
                val color = if (randomColor) {
                    // Picks index 0 or 1 of colors.
                    colors[Random().nextInt(colors.size)]
                } else {
                    Color.WHITE
                }
                // The drawable uses the halo size as its width and height, with half the size as
                // its last argument.
                haloView.setImageDrawable(HaloDrawable(context, size, size, color, size / 2))
                placeView(haloView, size, size, sender, ImageView.ScaleType.CENTER_INSIDE)
                // The alpha and scale changed here are what resetView restores when the view is
                // borrowed again.
                haloView.animate().alpha(0f).setDuration(2500L).scaleX(1.6f).scaleY(1.6f)
                    .withEndAction {
                        if (removeHaloView(haloView)) {
                            release(haloView)
                        }
                    }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        svgaLoader.release()
        // The pool may be null here because it is only assigned in init.
        pool?.dispose()
    }

    /**
     * Views are created from a weakly held context. If that context is gone, create yields null
     * and the non-null assertion in borrowView throws.
     */
    private class HaloImagePool(context: Context) : ObjectPool<OkSvgaImageView?>() {
        private val contextRef: WeakReference<Context?> = WeakReference(context)
        /**
         * Every borrow goes through borrowView, so each returned view is reset. borrowView calls
         * the super implementation to avoid recursing back here.
         */
        override fun borrowObject(): OkSvgaImageView? = borrowView()
        override fun create(): OkSvgaImageView? = maintainPool()
        protected fun maintainPool() = contextRef.get()?.run { OkSvgaImageView(this) }

        /**
         * Clears the translation, faded alpha, enlarged scale and callback left over from the
         * previous halo.
         */
        private fun resetView(view: OkSvgaImageView): OkSvgaImageView {
            view.run {
                setTranslationX(0f)
                setTranslationY(0f)
                setAlpha(1f)
                setScaleX(1f)
                setScaleY(1f)
                callback = null
                return this
            }
        }

        init {
            initPool()
        }

        fun borrowView(): OkSvgaImageView {
            val view = super.borrowObject()!!
            return resetView(view)
        }
    }
}
