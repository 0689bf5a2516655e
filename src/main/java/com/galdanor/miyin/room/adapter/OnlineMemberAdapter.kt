/*
 * Shows online chat-room members in a RecyclerView. setMembers replaces the contents of a
 * CopyOnWriteArrayList and redraws the list. Each row comes from RoomOnlineHolder's factory with
 * the shared Glide RequestManager and is bound with its member, position and total count. Clicks
 * reach a listener only once one has been set.
 */
package com.galdanor.miyin.room.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.RequestManager
import com.galdanor.lib_business.room.vo.OnlineChatMember
import com.galdanor.miyin.room.holder.RoomOnlineHolder
import java.util.concurrent.CopyOnWriteArrayList

class OnlineMemberAdapter(private val glide: RequestManager) : RecyclerView.Adapter<RoomOnlineHolder>() {

    private var members: CopyOnWriteArrayList<OnlineChatMember> = CopyOnWriteArrayList()
    private var listener: OnMemberClickListener? = null

    interface OnMemberClickListener {
        fun onMemberClick(member: OnlineChatMember)
    }

    fun setMembers(members: List<OnlineChatMember>?) {
        // A null list is ignored and keeps the current members; an empty list clears them.
        if (members == null) return
        this.members.clear()
        this.members.addAll(members)
        notifyDataSetChanged()
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    fun getMembers(): MutableList<OnlineChatMember> {
        return members
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RoomOnlineHolder {
        return RoomOnlineHolder.RoomOnlineHolderFactory.create(parent, glide)
    }

    override fun getItemCount(): Int {
        return this.members.size
    }

    override fun onBindViewHolder(holder: RoomOnlineHolder?, position: Int) {
        val member = members[position]
        holder?.bind(member, position, itemCount)

        // The click handler captures the member bound to this row.
        holder?.itemView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (listener != null) {
                    listener?.onMemberClick(member)
                }
            }
        })
    }


    fun setOnMemberClickListener(listener: OnMemberClickListener) {
        this.listener = listener
    }
}
