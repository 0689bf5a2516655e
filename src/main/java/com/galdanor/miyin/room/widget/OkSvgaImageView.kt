/*
 * An SVGA image view that exposes whether it is currently detached from a window and leaves window
 * insets unapplied.
 */
package com.galdanor.miyin.room.widget

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.view.OnApplyWindowInsetsListener
import android.support.v4.view.ViewCompat
import android.support.v4.view.WindowInsetsCompat
import android.util.AttributeSet
import android.view.View
import com.opensource.svgaplayer.SVGAImageView

open class OkSvgaImageView : SVGAImageView {
    var isDetached = false
        private set

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setupWindowInsets()
    }

    private fun setupWindowInsets() {
        // This replaces the view's own inset handling with a listener that returns the insets
        // unchanged, so the view applies none of them itself.
        ViewCompat.setOnApplyWindowInsetsListener(this, InsetsPassthroughListener)
    }

    private object InsetsPassthroughListener : android.support.v4.view.OnApplyWindowInsetsListener {
        override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat) = insets
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isDetached = false
    }

    @SuppressLint("MissingSuperCall")
    override fun onDetachedFromWindow() {
        // The flag is set before super runs, so code reached from the detach path already sees
        // true.
        isDetached = true
        super.onDetachedFromWindow()
    }

}
