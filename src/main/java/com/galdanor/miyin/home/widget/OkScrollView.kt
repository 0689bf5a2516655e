/*
 * A ScrollView that lets window insets through and reads its top inset from its parent. Each
 * onMeasure requests a new insets dispatch, and the listener returns the insets untouched without
 * applying padding. getInsetTop follows InsetOwner parents upward and returns 0 at the first
 * parent that is not one.
 */
package com.galdanor.miyin.home.widget

import android.content.Context
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import android.widget.ScrollView
import com.galdanor.miyin.room.widget.InsetOwner

class OkScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ScrollView(
    context,
    attrs,
    defStyleAttr
), InsetOwner {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // 重新触发 apply inset
        ViewCompat.requestApplyInsets(this)
    }

    override fun getInsetTop(): Int {
        val parent = this.parent
        if (parent !is InsetOwner) {
            return 0
        }
        return (parent as InsetOwner).getInsetTop()
    }

    init {
        ViewCompat.setOnApplyWindowInsetsListener(
            this
        ) { v, insets -> insets }
    }
}
