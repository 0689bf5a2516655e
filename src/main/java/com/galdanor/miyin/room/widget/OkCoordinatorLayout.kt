/*
 * Below Lollipop, this layout applies the status-bar top inset itself instead of letting it become
 * padding. fitSystemWindows stores insets.top in statusBarInset, and setPadding and getPaddingTop
 * keep the top padding at 0. onMeasureChild then counts the inset as used height, and
 * onLayoutChild places children below it. Children with the listed ids get plain CoordinatorLayout
 * behaviour. On Lollipop and above statusBarInset stays 0 and both overrides defer to super.
 */
package com.galdanor.miyin.room.widget

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.support.design.widget.CoordinatorLayout
import android.support.v4.view.GravityCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import com.galdanor.miyin.R

class OkCoordinatorLayout : CoordinatorLayout, InsetOwner {
    /**
     * This is the top inset recorded below Lollipop. It is 0 otherwise and when the insets are
     * null.
     */
    private var statusBarInset = 0

    constructor(context: Context): this(context, null)
    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        // The top is dropped so that the children's top offset comes only from statusBarInset in
        // onLayoutChild.
        super.setPadding(left, 0, right, bottom)
    }

    override fun onMeasureChild(child: View, parentWidthMeasureSpec: Int, widthUsed: Int,
            parentHeightMeasureSpec: Int, heightUsed: Int) {
        // We need to measure the child so that the top is shifted to include our inset
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && child.id != R.id.main_sv && child.id != R.id.s_fragment_me
                && child.id != R.id.oll_fragment_home && child.id != R.id.main_fragment
                && child.id != R.id.rl_room_gift_setting_content && child.id != R.id.rl_room_extra_setting_content) {
            // For example, a 48px inset with heightUsed 0 gives the child 48px less height than
            // the parent offers.
            val heightUsedWithInset = heightUsed + statusBarInset
            // Measure child with the inset height added to the heightUsed param
            super.onMeasureChild(child, parentWidthMeasureSpec, widthUsed,
                    parentHeightMeasureSpec, heightUsedWithInset)
        } else {
            super.onMeasureChild(child, parentWidthMeasureSpec, widthUsed,
                    parentHeightMeasureSpec, heightUsed)
        }

    }

    /**
     * 取消 当前view调用onLayoutChild
     */
    override
    fun onLayoutChild(child: View, layoutDirection: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                && child.id != R.id.main_sv
                && child.id != R.id.s_fragment_me
                && child.id != R.id.oll_fragment_home
                && child.id != R.id.main_fragment
                && child.id != R.id.rl_room_gift_setting_content
                && child.id != R.id.rl_room_extra_setting_content) {
            val lp = child.layoutParams as CoordinatorLayout.LayoutParams
            val childBounds = Rect()
            // The top bound is the inset plus the top margin, so an inset of 48 and a topMargin of
            // 10 give a top edge of 58.
            childBounds.set(paddingLeft + lp.leftMargin,
                    // Offet the child so that it is below the inset
                    statusBarInset + lp.topMargin,
                    width - paddingRight - lp.rightMargin,
                    height - paddingBottom - lp.bottomMargin)

            val boundsOutRect = Rect()
            // This places the measured child inside childBounds by its gravity, with START and END
            // resolved from layoutDirection.
            GravityCompat.apply(resolveGravity(lp.gravity), child.measuredWidth,
                    child.measuredHeight, childBounds, boundsOutRect, layoutDirection)
            child.layout(boundsOutRect.left, boundsOutRect.top, boundsOutRect.right, boundsOutRect.bottom)
        } else {
            super.onLayoutChild(child, layoutDirection)
        }
    }

    override// We've applied the top inset, so we'll use 0
    fun getPaddingTop(): Int {
        return 0
    }

    /**
     * A parent that is also an InsetOwner answers instead, so nested layouts report the topmost
     * owner's value.
     */
    override fun getInsetTop(): Int {
        if (parent is InsetOwner) {
            return (parent as InsetOwner).getInsetTop()
        }
        return statusBarInset
    }

    override fun fitSystemWindows(insets: Rect?): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            statusBarInset = if (insets == null) 0 else insets.top
            // The top is consumed here, so super sees only the remaining insets.
            insets?.top = 0
        }
        return super.fitSystemWindows(insets)
    }

    private fun resolveGravity(gravity: Int): Int {
        var gravity = gravity
        // Any missing axis defaults to START or TOP. For example, 0 becomes START|TOP, and
        // CENTER_HORIZONTAL gains TOP.
        if (gravity and Gravity.HORIZONTAL_GRAVITY_MASK == 0) {
            gravity = gravity or Gravity.START
        }

        if (gravity and Gravity.VERTICAL_GRAVITY_MASK == 0) {
            gravity = gravity or Gravity.TOP
        }

        return gravity
    }

}
