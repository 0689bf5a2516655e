/*
 * Gives the first item of a RecyclerView a top gap so the list does not touch whatever sits above
 * it; every other item keeps the offsets the base class sets.
 */
package com.galdanor.miyin.base.ui.decoration

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View
import cn.velrovo.utilscore.UtilsCore
import cn.velrovo.utilscore.util.DisplayUtils

/**
 * The default gap is 8dp, converted to pixels once with the application context when the
 * decoration is built.
 */
class DividerItemDecoration @JvmOverloads constructor(private val topOffset: Int = DisplayUtils.dp2px(UtilsCore.get().context, 8f))
    : RecyclerView.ItemDecoration() {

    // Only the first item gets a top offset
    override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
        super.getItemOffsets(outRect, view, parent, state)
        // getChildLayoutPosition gives the adapter-layout position, so the gap follows whichever
        // item is first, not the first child on screen.
        if (parent != null && parent.getChildLayoutPosition(view) == 0) {
            outRect?.top = topOffset
        }
    }
}
