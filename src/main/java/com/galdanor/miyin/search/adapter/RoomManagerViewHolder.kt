/*
 * Shows one room row with a round avatar, a nickname, a formatted member id and a divider line.
 * bind stores the RoomVo in the view's tag, and tapping the row opens that room through Router by
 * its uid.
 */
package com.galdanor.miyin.search.adapter

import android.support.v7.widget.AppCompatImageView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.bumptech.glide.RequestManager
import com.galdanor.lib_business.room.vo.RoomVo
import com.galdanor.miyin.R
import com.galdanor.miyin.base.Router
import com.galdanor.miyin.base.ui.BaseViewHolder2

class RoomManagerViewHolder(private val view: View, private val glide: RequestManager) : BaseViewHolder2<RoomVo>(view) {

    private val avatar = view.findViewById<AppCompatImageView>(R.id.iv_avatar)
    private val managerNick = view.findViewById<TextView>(R.id.tv_nick)
    private val removeBtn = view.findViewById<Button>(R.id.btn_remove)
    private val userId = view.findViewById<TextView>(R.id.tv_user_id)
    private val viewLine = view.findViewById<View>(R.id.user_view_line)

    companion object {
        fun createHolder(group: ViewGroup?, glide: RequestManager): RoomManagerViewHolder {
            val inflater = LayoutInflater.from(group?.context)
            val view = inflater.inflate(R.layout.item_room_manager, group, false)
            return RoomManagerViewHolder(view, glide)
        }
    }

    init {
        // The listener reads the tag that bind sets, so a tap before the first bind, or on a row
        // whose tag holds something else, does nothing.
        view.setOnClickListener {
            val tag = view.tag
            tag?.let {
                if (it is RoomVo) {
                    Router.openRoom(view.context, it.uid)
                }
            }
        }
    }

    override fun bind(vo: RoomVo?, position: Int, itemCount: Int) {
        // The remove button is hidden for every row, and when vo is null this is the only change,
        // so the other views keep the values from the previous bind.
        removeBtn.visibility = View.GONE
        vo?.run {
            view.tag = vo
            if (TextUtils.isEmpty(avatar)) {
                this@RoomManagerViewHolder.avatar.setImageResource(R.drawable.ic_default_img)
            } else {
                glide.load(this.avatar)
                        .placeholder(R.drawable.ic_default_img)
                        .error(R.drawable.ic_default_img)
                        .transform(com.bumptech.glide.load.resource.bitmap.CircleCrop())
                        .into(this@RoomManagerViewHolder.avatar)
            }

            managerNick.text = this.nick
            // When getMemberId() is null, null is passed to the format string.
            val out = view.context.getString(R.string.room_id, this.getMemberId()?.toLong())
            userId.text = out

            // The divider is hidden on the last row only: with itemCount 5, position 4 gets GONE.
            viewLine.visibility = if (position != itemCount - 1) View.VISIBLE else View.GONE
        }

    }


}
