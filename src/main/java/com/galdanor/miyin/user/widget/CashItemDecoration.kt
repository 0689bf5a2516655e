/*
 * Reserves a gap under each row except the last and draws a divider-coloured line in that gap.
 */
package com.galdanor.miyin.user.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import com.galdanor.miyin.R

/**
 * A thin divider line under every row but the last, for the wallet's option and record lists.
 */
class CashItemDecoration : RecyclerView.ItemDecoration() {

    private val paint = Paint()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val count = parent.adapter?.itemCount ?: 0
        // count - 1 leaves out the last row: with three items, rows 0 and 1 get the gap, and with
        // no items no row does.
        outRect.set(0, 0, 0, if (position != RecyclerView.NO_POSITION && position < count - 1) dividerHeight(view) else 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        paint.color = ContextCompat.getColor(parent.context, R.color.divider)
        val count = parent.adapter?.itemCount ?: 0
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION || position >= count - 1) continue
            // Starts below the child's bottom margin, so the line fills exactly the gap
            // getItemOffsets reserved.
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin
            c.drawRect(child.left.toFloat(), top.toFloat(), child.right.toFloat(), (top + dividerHeight(child)).toFloat(), paint)
        }
    }

    /**
     * Half the screen density, truncated, but at least 1 px: density 3 gives 1 and density 4 gives
     * 2.
     */
    private fun dividerHeight(view: View): Int = Math.max(1, (view.resources.displayMetrics.density / 2).toInt())
}
