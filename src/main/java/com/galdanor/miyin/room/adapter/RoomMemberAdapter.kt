/*
 * Lists chat room members with RoomManagerHolder and passes taps on each row's remove button to a
 * ResultCallback, along with that row's member.
 */
package com.galdanor.miyin.room.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.bumptech.glide.RequestManager
import com.galdanor.miyin.room.holder.RoomManagerHolder
import com.galdanor.miyin.room.listener.ResultCallback
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember

class RoomMemberAdapter(private val glide: RequestManager) : RecyclerView.Adapter<RoomManagerHolder>() {

    /**
     * A null list shows no rows. Setting this does not refresh the view, so the caller must notify
     * the adapter.
     */
    var members: List<ChatRoomMember>? = null
    private var listener: ResultCallback<ChatRoomMember>? = null

    override fun getItemCount(): Int {
        return members?.size ?: 0
    }

    override fun onBindViewHolder(holder: RoomManagerHolder?, position: Int) {
        val member = members?.get(position)
        holder?.bind(member)
        // The member is captured at bind time, so the callback gets the member the row showed when
        // it was bound.
        holder?.getRemoveButton()?.setOnClickListener { listener?.onResult(member) }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RoomManagerHolder {
        return RoomManagerHolder.create(parent, glide)
    }

    fun setListener(listener: ResultCallback<ChatRoomMember>) {
        this.listener = listener
    }
}
