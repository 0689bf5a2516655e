/*
 * A FrameLayout base for gift animations that swallows system window insets, sizes gift views to
 * an 80dp square, and keeps an SVGA animation cache plus a pool of reusable OkSvgaImageView
 * instances. Subclasses borrow a view from the pool, which arrives reset, and then place it
 * centred on a point with addToParent and take it off again with removeGiftView. When the view
 * leaves the window it sets the detached flag, releases the cache and disposes the pool, so loads
 * made after that point get no callback at all.
 */
package com.galdanor.miyin.room.widget

import android.content.Context
import android.graphics.Point
import android.support.v4.view.OnApplyWindowInsetsListener
import android.support.v4.view.ViewCompat
import android.support.v4.view.WindowInsetsCompat
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import cn.velrovo.utilscore.util.DisplayUtils
import com.galdanor.lib_common.utils.ObjectPool

open class AnimationBaseView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Released in onDetachedFromWindow; after that every loadVideo call returns without calling
     * success or failed.
     */
    protected val cache = SvgaCache()

    protected var pool: SvgaImagePool? = null

    /**
     * Set to 80dp in initialize, and giftHeight copies it, so gift views start out square.
     */
    protected var giftWidth = 0

    protected var giftHeight = 0

    private var detached = false

    init {
        initialize(context)
    }

    /**
     * Consumes the system window part of the insets so that nothing below this view is padded for
     * system bars; a null compat is passed back as null.
     */
    private object WindowInsetsConsumer : android.support.v4.view.OnApplyWindowInsetsListener {

        override fun onApplyWindowInsets(view: View, compat: WindowInsetsCompat?): WindowInsetsCompat? {

            // 消耗系统窗口事件
            return compat?.consumeSystemWindowInsets()
        }
    }

    private fun initialize(context: Context) {
        ViewCompat.setOnApplyWindowInsetsListener(this, WindowInsetsConsumer)
        giftWidth = DisplayUtils.dp2px(context, 80f)
        giftHeight = giftWidth
        pool = SvgaImagePool(context)
    }


    protected class SvgaImagePool(private val context: Context) : ObjectPool<OkSvgaImageView>() {

        init {
            initPool()
        }

        override fun create(): OkSvgaImageView {
            return OkSvgaImageView(context)
        }

        // Clears whatever state a recycled view still carries
        private fun resetView(view: OkSvgaImageView): OkSvgaImageView {
            view.setImageDrawable(null)
            view.background = null
            view.translationX = 0F
            view.translationY = 0F
            view.alpha = 1F
            view.scaleX = 1F
            view.scaleY = 1F
            view.callback = null
            return view
        }

        /**
         * The reset happens on borrow rather than on return, so a view is cleaned even if it was
         * put back while still transformed.
         */
        override fun borrowObject(): OkSvgaImageView {
            return resetView(super.borrowObject())
        }
    }

    /**
     * Centres the view on senderPoint by margins: width 80 and height 80 at point (200, 300) give
     * leftMargin 160 and topMargin 260. A view that is already a child only gets new layout params
     * and is not added twice.
     */
    protected fun addToParent(imageView: ImageView, width: Int, height: Int, senderPoint: Point = Point(0, 0), scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_INSIDE) {

        val layoutParams = LayoutParams(width, height)
        layoutParams.leftMargin = senderPoint.x - (width / 2)
        layoutParams.topMargin = senderPoint.y - (height / 2)
        imageView.layoutParams = layoutParams
        imageView.scaleType = scaleType
        imageView.visibility = View.VISIBLE
        if (indexOfChild(imageView) == -1) {
            addView(imageView)
        }
    }

    /**
     * Returns true only when the view really was a child and got removed; an OkSvgaImageView whose
     * isDetached is true is left in place and gives false.
     */
    protected fun removeGiftView(view: View): Boolean {
        if (view is OkSvgaImageView) {
            if(view.isDetached)return false
        }
        val index = indexOfChild(view)
        if (index >= 0) {
            removeView(view)
            return true
        }
        return false
    }

    protected fun isDetached() = detached

    override fun setDetached(detached: Boolean) {
        this.detached = detached
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        detached = false
    }

    /**
     * The flag is set before super so that code reacting to the detach already sees isDetached()
     * as true.
     */
    override fun onDetachedFromWindow() {
        detached = true
        super.onDetachedFromWindow()
        cache.release()
        pool?.dispose()
    }
}
