/*
 * Binds one row of a room's manager list from a ChatRoomMember, showing a circular avatar, the
 * nickname and a formatted account number. bind sets no listener on the remove button.
 * getRemoveButton exposes it so the code that creates the holder can wire it up. Holders are built
 * by the companion's create with a shared Glide RequestManager.
 */
package com.galdanor.miyin.room.holder

import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.bumptech.glide.RequestManager
import com.galdanor.miyin.R
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember

/**
 * desc :   房间管理员单体ViewHolder
 */
class RoomManagerHolder(view: View, private val imageLoader: RequestManager) : RecyclerView.ViewHolder(view) {
    private val rootView = view
    private val avatarImage = itemView.findViewById<AppCompatImageView>(R.id.avatar)
    private val nickText = itemView.findViewById<TextView>(R.id.nick)
    private val removeButton = itemView.findViewById<Button>(R.id.btn_remove)
    private val userIdText = itemView.findViewById<TextView>(R.id.tv_user_id)

    fun getRemoveButton() = removeButton

    fun bind(member: ChatRoomMember?) {
        // A null member returns early, leaving the row as it was last bound.
        member ?: return
        if (TextUtils.isEmpty(member.avatar)) {
            // Clear any pending load so a recycled row does not receive an earlier avatar.
            imageLoader.clear(avatarImage)
            avatarImage.setImageResource(R.drawable.ic_default_img)
        } else {
            imageLoader.load(member.avatar)
                    .placeholder(R.drawable.ic_default_img)
                    .error(R.drawable.ic_default_img)
                    .transform(com.bumptech.glide.load.resource.bitmap.CircleCrop())
                    .into(avatarImage)
        }
        nickText.text = member.nick
        // The account string is parsed with toLong before it is formatted, so it must hold digits;
        // a non-numeric account throws NumberFormatException.
        userIdText.text = rootView.context.getString(R.string.room_id, member.account?.toLong())
    }

    companion object RoomManagerHolderFactory {
        fun create(group: ViewGroup?, glide: RequestManager): RoomManagerHolder {
            // attachToRoot is false so that the RecyclerView attaches the row itself.
            val view = LayoutInflater.from(group?.context).inflate(R.layout.item_room_manager, group, false)
            return RoomManagerHolder(view, glide)
        }
    }
}
