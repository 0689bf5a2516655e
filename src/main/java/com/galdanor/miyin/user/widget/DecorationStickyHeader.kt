/*
 * Draws one cached header view over the top of the list after the rows are drawn. Each frame it
 * fills the header for the first visible row and measures it to the list's inner width. It shifts
 * the header up when a row that is itself a header comes within its height.
 */
package com.galdanor.miyin.user.widget

import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Pins a date header at the top of a bill list: the header of the group the first visible row
 * belongs to, filled by the adapter, pushed up by the next group's header as it scrolls in.
 */
class DecorationStickyHeader(private val stickyHeader: StickyHeader) : RecyclerView.ItemDecoration() {

    /** Implemented by the adapter of a list with date group headers. */
    interface StickyHeader {
        /** Whether the child shows a group header. */
        fun isHeaderView(parent: RecyclerView, child: View): Boolean

        /** Puts into header the title of the group that child belongs to. */
        fun fillStickyHeader(header: View, parent: RecyclerView, child: View)

        /** The layout of the pinned header (the adapters' header row layout). */
        fun requestLoadMore(): Int
    }

    private var header: View? = null

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        val first = parent.getChildAt(0) ?: return
        if (parent.getChildAdapterPosition(first) == RecyclerView.NO_POSITION) return
        // Inflated once with the list as parent so its layout parameters are kept, then reused on
        // every frame.
        val header = header ?: LayoutInflater.from(parent.context)
                .inflate(stickyHeader.requestLoadMore(), parent, false).also { header = it }
        stickyHeader.fillStickyHeader(header, parent, first)
        val width = parent.width - parent.paddingLeft - parent.paddingRight
        // A fixed positive height in the layout is used exactly; a wrap or match parent height
        // lets the header measure freely.
        val heightSpec = header.layoutParams?.height?.takeIf { it > 0 }
                ?.let { View.MeasureSpec.makeMeasureSpec(it, View.MeasureSpec.EXACTLY) }
                ?: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        header.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec)
        header.layout(0, 0, header.measuredWidth, header.measuredHeight)

        // The next group's header pushes the pinned one up once it reaches it.
        var offset = 0
        for (i in 1 until parent.childCount) {
            val child = parent.getChildAt(i)
            // A row starting below the header's bottom cannot overlap it, so the search stops
            // there.
            if (child.top >= header.measuredHeight) break
            if (stickyHeader.isHeaderView(parent, child)) {
                // With a 40 px header and the next header row at top 25, offset is -15, so the
                // pinned header's bottom meets that row.
                offset = minOf(0, child.top - header.measuredHeight)
                break
            }
        }
        c.save()
        c.translate(parent.paddingLeft.toFloat(), (parent.paddingTop + offset).toFloat())
        header.draw(c)
        c.restore()
    }
}
