/*
 * Draws a solid bar of dividerSize pixels after each laid-out RecyclerView child and reserves that
 * space through item offsets. A vertical list gets a horizontal bar under each child across the
 * padded width. A horizontal list gets a vertical bar to the right of each child across the padded
 * height. getItemOffsets and onDraw use the same orientation and size, so each bar fills the gap
 * reserved for it.
 */
package com.galdanor.miyin.room.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.annotation.ColorRes
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.View

class DividerDecoration(
    context: Context,
    private val orientation: Int?,
    private val dividerSize: Int,
    @ColorRes color: Int
) : RecyclerView.ItemDecoration() {
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        // Only LinearLayoutManager.VERTICAL or HORIZONTAL pass; null or any other value throws
        // IllegalArgumentException.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL)
            throw IllegalArgumentException("请传入正确的参数")
        TypedValue.applyDimension(dividerSize, 1f, context.resources.displayMetrics)
        // color is a color resource id, resolved to a value once at construction.
        paint.color = context.resources.getColor(color)
        paint.style = Paint.Style.FILL
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (orientation == LinearLayoutManager.VERTICAL)
            drawHorizontalDivider(c, parent)
        else
            drawVerticalDivider(c, parent)
    }

    //绘制横向的divider
    private fun drawHorizontalDivider(c: Canvas, parent: RecyclerView) {
        val left = parent.paddingLeft
        // Bars span the list width inside its padding, and every child present, the last one
        // included, gets one.
        val right = parent.measuredWidth - parent.paddingRight
        val childSize = parent.childCount
        for (i in 0 until childSize) {
            val child = parent.getChildAt(i)
            val layoutParams = child.layoutParams as RecyclerView.LayoutParams
            // The bar starts below the child's bottom margin, in the space getItemOffsets reserved
            // for it.
            val top = child.bottom + layoutParams.bottomMargin
            val bottom: Int = top + dividerSize
            c.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), paint)
        }
    }

    //绘制纵向的divider
    private fun drawVerticalDivider(c: Canvas, parent: RecyclerView) {
        val top = parent.paddingTop
        val bottom = parent.measuredHeight - parent.paddingBottom
        val childSize = parent.childCount
        for (i in 0 until childSize) {
            val child = parent.getChildAt(i)
            val layoutParams = child.layoutParams as RecyclerView.LayoutParams
            // The bar starts right of the child's right margin, in the space reserved for it.
            val left = child.right + layoutParams.rightMargin
            val right: Int = left + dividerSize
            c.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), paint)
        }
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        //获取偏移的范围
        if (orientation == LinearLayoutManager.VERTICAL) {
            //画横向线
            outRect.set(0, 0, 0, dividerSize)
        } else {
            // Horizontal lists reserve dividerSize at the right edge of each item, matching
            // drawVerticalDivider.
            outRect.set(0, 0, dividerSize, 0)
        }
    }

}
