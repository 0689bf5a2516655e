/*
 * Lists room consumption records with RoomConsumeHolder and reports row taps to an optional
 * listener, passing the record bound at that position.
 */
package com.galdanor.miyin.room.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.bumptech.glide.RequestManager
import com.galdanor.lib_business.room.vo.RoomConsumeVo
import com.galdanor.miyin.room.holder.RoomConsumeHolder

class RoomConsumeAdapter(private val glide: RequestManager) : RecyclerView.Adapter<RoomConsumeHolder>() {

    var listener: RoomConsumeListener? = null
    private val consumes = ArrayList<RoomConsumeVo>()

    interface RoomConsumeListener {
        fun onConsumeClick(consume: RoomConsumeVo)
    }

    override fun onBindViewHolder(holder: RoomConsumeHolder?, position: Int) {
        val consume = consumes[position]
        holder?.bind(consume, position)
        holder?.itemView?.setOnClickListener { listener?.onConsumeClick(consume) }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RoomConsumeHolder {
        return RoomConsumeHolder.create(parent, glide)
    }

    /**
     * Null leaves the current list unchanged. Otherwise the contents are copied into the adapter's
     * own list, so the caller's later changes do not show, and then every row is refreshed.
     */
    fun setConsumes(data: List<RoomConsumeVo>?) {
        if (null == data) return
        consumes.clear()
        consumes.addAll(data)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return consumes.size
    }
}
