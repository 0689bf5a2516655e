/*
 * Adds the top system window inset as top padding, so content inside starts below it. From API 21
 * the insets listener sets that padding and leaves the insets unconsumed. Below API 21, when
 * fitsSystemWindows is on and the parent is an InsetOwner, setPadding swaps in the parent's
 * getInsetTop, and onMeasure re-applies padding before each measure.
 */
package com.galdanor.miyin.home.widget

import android.content.Context
import android.os.Build
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import android.widget.FrameLayout
import com.galdanor.miyin.room.widget.InsetOwner

/**
 * 标记这个布局是用于处理顶部inset问题的
 * 方便处理状态栏的侵入增加的paddingtop
 * 请严格按照修改1顺序搭配使用
 */
class OkTopFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        //获取当前activity的窗口插入情况
        ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
            //设置内边距
            setPadding(paddingLeft, insets?.systemWindowInsetTop ?: 0, paddingRight, paddingBottom)
            insets
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Re-setting the current padding routes through the override below, refreshing the top
        // value from the parent before super.onMeasure measures with it.
        if (ViewCompat.getFitsSystemWindows(this) && parent is InsetOwner) {
            //< Android 5.0
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //修改1
                setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Every padding change, including the listener's, passes through here, so on those older
     * versions the parent's inset replaces the requested top.
     */
    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        val parent = parent
        //< Android 5.0
        if (parent is InsetOwner && ViewCompat.getFitsSystemWindows(this) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //修改1
            super.setPadding(left, (parent as InsetOwner).getInsetTop(), right, bottom)
        } else {
            super.setPadding(left, top, right, bottom)
        }
    }
}
