/*
 * Binds one row of a room's online user list: the avatar, the nickname with a gender icon, an
 * owner or admin tag, an on-mic marker and a divider. bind accepts a null member, which yields the
 * default avatar, no nickname, no gender icon, and a hidden tag and marker. The caller passes the
 * position and the total count so that the last row can drop its divider. Holders come from the
 * companion's create with a shared Glide RequestManager.
 */
package com.galdanor.miyin.room.holder

import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.RequestManager
import com.galdanor.lib_business.room.vo.OnlineChatMember
import com.galdanor.miyin.R

/**
 * desc :   房间在线用户单体ViewHolder
 */
class RoomOnlineHolder(view: View, private val imageLoader: RequestManager) : RecyclerView.ViewHolder(view) {
    private val rootView = view
    private val avatarImage = itemView.findViewById<AppCompatImageView>(R.id.iv_room_online_avatar)
    private val nickText = itemView.findViewById<TextView>(R.id.tv_room_online_nick)
    private val charmText = itemView.findViewById<TextView>(R.id.tv_room_online_charm)
    private val roleText = itemView.findViewById<TextView>(R.id.tv_room_online_role)
    private val upMicText = itemView.findViewById<TextView>(R.id.tv_room_online_up_mic)
    private val viewLine = itemView.findViewById<View>(R.id.view_line)

    fun bind(member: OnlineChatMember?, position: Int, count: Int) {
        // For example, with a count of 5 only position 4 hides the line; every other row shows it.
        viewLine.visibility = if (position == count - 1) View.GONE else View.VISIBLE
        if (TextUtils.isEmpty(member?.avatar)) {
            avatarImage.setImageResource(R.drawable.ic_default_img)
            imageLoader.clear(avatarImage)
        } else {
            imageLoader.load(member?.avatar)
                    .error(R.drawable.ic_default_img)
                    .placeholder(R.drawable.ic_default_img)
                    .transform(com.bumptech.glide.load.resource.bitmap.CircleCrop())
                    .into(avatarImage)
        }
        nickText.text = member?.nick
        // Only 1 (boy) and 2 (girl) get an icon. Other values clear the icon so a recycled row
        // loses an earlier one. member is known to be non-null inside this branch.
        if (member?.gender == 1 || member?.gender == 2) {
            val drawable = ContextCompat.getDrawable(rootView.context, if (member.gender == 1) R.drawable.ic_gender_boy else R.drawable.ic_gender_girl)
            nickText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
        } else {
            nickText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
        // A member who is both owner and admin is tagged as owner, because both the background and
        // the text check isRoomOwer first.
        val showRole = member?.isRoomOwer == true || member?.isAdmin == true
        roleText.visibility = if (showRole) View.VISIBLE else View.GONE
        if (showRole) {
            roleText.setBackgroundResource(if (member?.isRoomOwer == true) R.drawable.bg_room_online_yellow else R.drawable.bg_room_online_blue)
            roleText.text = if (member?.isRoomOwer == true) rootView.context.getText(R.string.room_owner)
            else rootView.context.getText(R.string.room_admin)
        }
        upMicText.visibility = if (member?.isOnMic == true) View.VISIBLE else View.GONE
    }

    companion object RoomOnlineHolderFactory {
        fun create(group: ViewGroup?, glide: RequestManager): RoomOnlineHolder {
            val view = LayoutInflater.from(group?.context).inflate(R.layout.item_room_online, group, false)
            return RoomOnlineHolder(view, glide)
        }
    }
}
