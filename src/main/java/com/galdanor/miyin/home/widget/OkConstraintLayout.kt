/*
 * Passes window insets through a ConstraintLayout and reports its top inset by asking its parent.
 * Each measure pass requests a fresh insets dispatch, and the installed listener returns insets
 * unchanged without applying padding. getInsetTop climbs InsetOwner parents and returns 0 at the
 * first parent that is not one.
 */
package com.galdanor.miyin.home.widget

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import com.galdanor.miyin.room.widget.InsetOwner

class OkConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(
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
