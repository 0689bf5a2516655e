/*
 * Insets grid cells so that neighbouring columns end up `spacing` apart with no side inset on the
 * outer edges, and adds `spacing` below every item and above the first row only.
 */
package com.galdanor.miyin.room.chat

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

class GridSpacingDecoration(spanCount: Int, spacing: Int) : RecyclerView.ItemDecoration() {

    private var spanCount = 1    // 列数
    private var spacing = 20        // 间隔

    init {
        this.spanCount = spanCount
        this.spacing = spacing
    }

    override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
        super.getItemOffsets(outRect, view, parent, state)
        val position = if (parent != null) {
            parent.getChildLayoutPosition(view)
        } else {
            0
        }
        // item column
        val column = position % spanCount

        if (position < spanCount) {
            // top edge
            outRect?.top = spacing
        } else {
            outRect?.top = 0
        }
        outRect?.bottom = spacing  // item bottom
        // For spacing 24 and 3 columns, columns 0, 1 and 2 get left 0, 8, 16 and right 16, 8, 0,
        // so each inner gap totals 24; integer division rounds values that don't divide evenly.
        outRect?.left = spacing * column / spanCount  // item left
        outRect?.right = spacing - (column + 1) * spacing / spanCount    // item right
    }


}
