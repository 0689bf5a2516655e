/*
 * Binds one user row of the room manager list: a round avatar loaded through the given Glide
 * request manager, the name, the account shown as a number in the room_id string, and a divider
 * hidden on the last row. create inflates the row layout without attaching it and wraps it with
 * the shared request manager.
 */
package com.galdanor.miyin.others.roommanager

import android.support.v7.widget.AppCompatImageView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseViewHolder2
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo

/**
 * @param view The item view for an entry in the list.
 */
class RoomManagerViewHolder : BaseViewHolder2<NimUserInfo> {

    private val avatarView: AppCompatImageView = itemView.findViewById(R.id.iv_photo)
    private val nickView: TextView = itemView.findViewById(R.id.tv_nick)
    /**
     * Public, unlike the other views, so code holding the holder can attach its own click
     * handling.
     */
    val removeButton: Button = itemView.findViewById(R.id.btn_remove)
    private val userIdView: TextView = itemView.findViewById(R.id.tv_user_id)
    private val lineView: View = itemView.findViewById(R.id.user_view_line)
    private val glide: RequestManager

    constructor(view: View, glide: RequestManager) : super(view) {
        this.glide = glide
    }

    fun bindData(data: NimUserInfo?, position: Int, itemCount: Int) {
        // A null item leaves the views as they were last bound.
        if (data != null) {
            // A null or empty avatar shows the default image without a Glide request; otherwise
            // the default also serves as placeholder and error image.
            if (data.getAvatar().isNullOrEmpty()) {
                avatarView.setImageResource(R.drawable.ic_default_img)
            } else {
                glide
                    .load(data.getAvatar())
                    .placeholder(R.drawable.ic_default_img)
                    .error(R.drawable.ic_default_img)
                    .transform(CircleCrop())
                    .into(avatarView)
            }
            nickView.text = data.getName()
            // The account string is parsed with toLong, so a non-numeric account throws
            // NumberFormatException, while a null account is formatted as null.
            userIdView.text = itemView.context.getString(R.string.room_id, data.getAccount()?.toLong())
            // Example: with itemCount 5 only position 4 hides the divider.
            lineView.visibility = if (position == itemCount - 1) View.GONE else View.VISIBLE
        }
    }

    companion object {

        /**
         * 创建成员列表 ViewHold.
         *
         * @return 一个用户列表 viewhold
         */
        fun create(parent: ViewGroup?, glide: RequestManager): RoomManagerViewHolder {
            val inflater = LayoutInflater.from(parent?.context)
            val itemView = inflater.inflate(R.layout.item_room_manager, parent, false)
            return RoomManagerViewHolder(itemView, glide)
        }
    }
}
