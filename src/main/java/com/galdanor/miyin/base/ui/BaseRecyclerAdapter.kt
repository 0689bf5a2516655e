/*
 * Keeps a RecyclerView adapter's rows in one backing list, which subclasses read through items,
 * and holds an optional click listener. setData replaces the list and addData appends to it. Both
 * ignore null and redraw every row with notifyDataSetChanged. H binds values of T or a supertype,
 * and spacing defaults to 8dp converted to pixels.
 */
package com.galdanor.miyin.base.ui

import android.support.v7.widget.RecyclerView
import cn.velrovo.utilscore.UtilsCore
import cn.velrovo.utilscore.util.DisplayUtils

abstract class BaseRecyclerAdapter<T, H : BaseViewHolder2<in T>>(
        private val spacing: Int =
                DisplayUtils.dp2px(UtilsCore.get().context, 8f),
        private val enableSpacing: Boolean = true
) :
        RecyclerView.Adapter<H>() {

    protected val items: ArrayList<T> = ArrayList()

    interface OnItemClickListener<T> {
        fun onItemClick(data: T?, position: Int)
    }

    /**
     * Declared with in T so that a listener for a supertype of T can be registered.
     */
    private var listener: OnItemClickListener<in T>? = null

    fun setOnItemClickListener(listener: OnItemClickListener<in T>?) {
        this.listener = listener
    }

    /**
     * Unchecked cast back to T; returns null when no listener is set.
     */
    fun getOnItemClickListener(): OnItemClickListener<T>? {
        return this.listener as OnItemClickListener<T>?
    }

    fun setData(data: List<T>?) {
        data?.let {
            items.clear()
            items.addAll(it)
            notifyDataSetChanged()
        }
    }

    open fun addData(data: List<T>?) {
        data?.let {
            items.addAll(data)
            notifyDataSetChanged()
        }
    }

    /**
     * Returns the live backing list, not a copy, so later setData or addData calls show through
     * it.
     */
    fun getData(): List<T> {
        return this.items
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Out-of-range positions return null instead of throwing; with 3 items, getItem(3) and
     * getItem(-1) both give null.
     */
    fun getItem(position: Int): T? {
        if (position < 0 || position >= itemCount) {
            return null
        }
        return items[position]
    }

}
