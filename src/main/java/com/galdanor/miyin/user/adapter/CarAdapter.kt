/*
 * Picks one of two holder types from each item's itemType and binds every holder with its item,
 * its position and the item count. Only car cells get a click handler, which forwards the bound
 * item and its position to the listener set on the base adapter.
 */
package com.galdanor.miyin.user.adapter

import android.view.ViewGroup
import com.bumptech.glide.RequestManager
import com.galdanor.lib_business.car.vo.CarVo
import com.galdanor.miyin.base.ui.BaseRecyclerAdapter
import com.galdanor.miyin.base.ui.BaseViewHolder2
import com.galdanor.miyin.user.holder.CarEmptyHolder
import com.galdanor.miyin.user.holder.CarHolder

/**
 * The cars strip of a profile: a car cell per car, or one placeholder cell (itemType EMPTY_ITEM)
 * with a tip and the buy button. A tap on a car goes to the item click listener.
 */
class CarAdapter(private val glide: RequestManager) : BaseRecyclerAdapter<CarVo, BaseViewHolder2<CarVo>>() {

    /**
     * A position for which getItem gives null falls back to the car cell.
     */
    override fun getItemViewType(position: Int): Int = getItem(position)?.itemType ?: CarVo.NORMAL_ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder2<CarVo> {
        return if (viewType == CarVo.EMPTY_ITEM) CarEmptyHolder.create(parent) else CarHolder.create(parent, glide)
    }

    override fun onBindViewHolder(holder: BaseViewHolder2<CarVo>, position: Int) {
        val vo = getItem(position)
        holder.bind(vo, position, itemCount)
        // The placeholder gets no row click, so tapping it never reaches the item listener.
        if (holder is CarHolder) {
            holder.itemView.setOnClickListener {
                // The item and position are captured as of this bind.
                getOnItemClickListener()?.onItemClick(vo, position)
            }
        }
    }
}
