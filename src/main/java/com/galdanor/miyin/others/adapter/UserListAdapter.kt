/*
 * Lists NimUserInfo items as RoomManagerViewHolder rows and reports taps on each row's remove
 * button to one registered callback. The RecyclerView overrides delegate to createItemViewHolder
 * and bindItemViewHolder. Every holder is built with the shared Glide RequestManager. The callback
 * is read when a tap happens, so one set after binding still receives clicks.
 */
package com.galdanor.miyin.others.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.RequestManager
import com.galdanor.miyin.base.ui.BaseRecyclerAdapter
import com.galdanor.miyin.base.ui.BaseViewHolder2
import com.galdanor.miyin.others.roommanager.RoomManagerViewHolder
import com.galdanor.miyin.room.listener.ResultCallback
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo

class UserListAdapter(private val glide: RequestManager) : BaseRecyclerAdapter<NimUserInfo, BaseViewHolder2<NimUserInfo>>() {

    /**
     * Holds the one callback for remove taps; while it is null, taps are ignored.
     */
    private var removeClickListener: ResultCallback<in NimUserInfo>? = null

    override fun onCreateViewHolder(group: ViewGroup, i: Int): BaseViewHolder2<NimUserInfo> {
        return createItemViewHolder(group, i)
    }

    override fun onBindViewHolder(holder: BaseViewHolder2<NimUserInfo>, i: Int) {
        bindItemViewHolder(holder as BaseViewHolder2<in Any>, i)
    }

    /**
     * The view type i is ignored, so every row uses the same holder.
     */
    fun createItemViewHolder(group: ViewGroup, i: Int): BaseViewHolder2<NimUserInfo> {
        return RoomManagerViewHolder.create(group, glide)
    }

    fun bindItemViewHolder(holder: BaseViewHolder2<in NimUserInfo>, i: Int) {
        // Holders of any other type are left unbound.
        if (holder is RoomManagerViewHolder) {
            val user = getItem(i)
            holder.bindData(user, i, itemCount)
            val button = holder.removeButton
            // The listener captures the user fetched at bind time for this position.
            button?.setOnClickListener(View.OnClickListener {
                if (removeClickListener == null) return@OnClickListener
                removeClickListener?.onResult(user)
            })
        }
    }

    /**
     * Stores the callback fired by each row's remove button; a later call replaces the earlier
     * one.
     */
    fun setOnItemClickListener(listener: ResultCallback<in NimUserInfo>) {
        this.removeClickListener = listener
    }
}
