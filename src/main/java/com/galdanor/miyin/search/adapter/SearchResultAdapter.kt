/*
 * Builds every search result row as a RoomManagerViewHolder and binds it with the RoomVo at that
 * position and the total item count, which the holder uses to hide the divider on the last row.
 */
package com.galdanor.miyin.search.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.bumptech.glide.RequestManager
import com.galdanor.lib_business.room.vo.RoomVo
import com.galdanor.miyin.base.ui.BaseRecyclerAdapter
import com.galdanor.miyin.base.ui.BaseViewHolder2

class SearchResultAdapter(private val glide: RequestManager) : BaseRecyclerAdapter<RoomVo, BaseViewHolder2<RoomVo>>() {

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): BaseViewHolder2<RoomVo> {
        return createItemHolder(group, viewType)
    }

    override fun onBindViewHolder(holder: BaseViewHolder2<RoomVo>, position: Int) {
        bindItem(holder, position)
    }

    /**
     * viewType is ignored, so every row uses the same holder type.
     */
    fun createItemHolder(group: ViewGroup, viewType: Int): BaseViewHolder2<RoomVo> {
        return RoomManagerViewHolder.createHolder(group, glide)
    }

    /**
     * Holders that are not RoomManagerViewHolder are left unbound.
     */
    fun bindItem(holder: BaseViewHolder2<in RoomVo>, position: Int) {
        if (holder is RoomManagerViewHolder) {
            val item = getItem(position)
            holder.bind(item, position, itemCount)
        }
    }
}
