/*
 * Bottom sheet dialog that also acts as a LifecycleOwner. onCreate creates the LifecycleRegistry
 * and marks it CREATED, onStart marks STARTED, and detaching from the window marks DESTROYED.
 * Every setContentView overload then hooks a one-shot layout listener that sets the sheet's peek
 * height to its full laid-out height. onCreate also makes the status bar transparent.
 */
package com.galdanor.miyin.base

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.LifecycleRegistry
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import com.galdanor.miyin.R

/**
 * 带生命周期的底部弹窗
 */
open class BaseBottomSheetDialog : BottomSheetDialog, LifecycleOwner {

    /**
     * Null until onCreate. getLifecycle must only be called after onCreate, because the !! there
     * throws NullPointerException while this is null.
     */
    private var lifecycleRegistry: LifecycleRegistry? = null

    constructor(context: Context) : super(context, R.style.BottomSheetDialog)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        lifecycleRegistry = LifecycleRegistry(this)
        lifecycleRegistry?.markState(Lifecycle.State.CREATED)
        transparentStatusBar()
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry?.markState(Lifecycle.State.STARTED)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        lifecycleRegistry?.markState(Lifecycle.State.DESTROYED)
    }

    override fun getLifecycle(): Lifecycle {
        return lifecycleRegistry!!
    }

    /**
     * design_bottom_sheet is the frame the support BottomSheetDialog wraps content in; if it is
     * not found, nothing is hooked.
     */
    private fun initBottomSheet() {
        val bottomSheet = findViewById<FrameLayout>(R.id.design_bottom_sheet)
        bottomSheet?.let {
            val treeObserver = bottomSheet.viewTreeObserver
            treeObserver?.addOnGlobalLayoutListener(BottomSheetLayoutListener(bottomSheet))
        }
    }

    override fun setContentView(layoutResId: Int) {
        super.setContentView(layoutResId)
        initBottomSheet()
    }

    override fun setContentView(contentView: View) {
        super.setContentView(contentView)
        initBottomSheet()
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams?) {
        super.setContentView(view, params)
        initBottomSheet()
    }

    /**
     * Called from onCreate with both flags false. On 5.0+ the status bar becomes transparent, on
     * 4.4 the translucent flag is added, and the light-status-bar flag is never set.
     */
    private fun transparentStatusBar(lightStatusBar: Boolean = false, colorStatusBar: Boolean = false) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//5.0及以上
            val color = if (colorStatusBar) context.resources.getColor(R.color.colorPrimaryDark) else Color.TRANSPARENT
            window.statusBarColor = color
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//4.4到5.0
            if (colorStatusBar) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }
        // This assignment replaces any earlier visibility flags and lets the dialog draw under the
        // status bar while keeping a stable layout.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        if (lightStatusBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    class BottomSheetLayoutListener(private val layout: FrameLayout) : ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Example: content laid out 600 px tall gives peekHeight 600, so the collapsed sheet
         * already shows all of it. The listener removes itself after the first pass, so later
         * height changes do not update the peek height.
         */
        override fun onGlobalLayout() {
            BottomSheetBehavior.from(layout).skipCollapsed = false
            BottomSheetBehavior.from(layout).peekHeight = layout.height
            layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }

}
