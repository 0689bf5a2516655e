/*
 * Binds one row of a room's consumption ranking: a circular avatar, the nickname with a gender
 * icon, a rank badge or number, and the gold total. The top three positions show medal images and
 * hide the number, while later positions hide the badge and show a zero-padded rank. Instances
 * come from the companion's create, which inflates the row layout and passes in a shared Glide
 * RequestManager.
 */
package com.galdanor.miyin.room.holder

import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.RequestManager
import com.galdanor.lib_business.room.vo.RoomConsumeVo
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseViewHolder2

/**
 * desc :   房间消费榜单单体ViewHolder
 */
class RoomConsumeHolder(view: View, private val imageLoader: RequestManager) : BaseViewHolder2<RoomConsumeVo>(view) {
    private val rootView = view
    private val avatarImage = itemView.findViewById<AppCompatImageView>(R.id.iv_room_consume_avatar)
    private val nickText = itemView.findViewById<TextView>(R.id.tv_room_consume_nick)
    private val rankImage = itemView.findViewById<AppCompatImageView>(R.id.iv_room_consume_rank)
    private val indexText = itemView.findViewById<TextView>(R.id.tv_room_consume_index)
    private val coinText = itemView.findViewById<TextView>(R.id.tv_room_consume_coin)

    /**
     * Both gender icons are loaded once per holder and reused on every bind.
     */
    private val maleIcon: Drawable? = ContextCompat.getDrawable(rootView.context, R.drawable.ic_gender_boy)
    private val femaleIcon: Drawable? = ContextCompat.getDrawable(rootView.context, R.drawable.ic_gender_girl)

    fun bind(vo: RoomConsumeVo?, position: Int) {
        // A null item returns early, leaving the row as it was last bound.
        vo ?: return
        if (TextUtils.isEmpty(vo.avatar)) {
            avatarImage.setImageResource(R.drawable.ic_default_img)
            imageLoader.clear(avatarImage)
        } else {
            imageLoader
                    .load(vo.avatar)
                    .placeholder(R.drawable.ic_default_img)
                    .error(R.drawable.ic_default_img)
                    .transform(com.bumptech.glide.load.resource.bitmap.CircleCrop())
                    .into(avatarImage)
        }
        nickText.text = vo.nick
        // Gender 1 gets the male icon; every other value, including unknown ones, gets the female
        // icon.
        nickText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                if (vo.gender == 1) maleIcon else femaleIcon, null)
        rankImage.visibility = if (position == 0 || position == 1 || position == 2) View.VISIBLE else View.INVISIBLE
        indexText.visibility = if (position == 0 || position == 1 || position == 2) View.GONE else View.VISIBLE
        // Reset to gold first. For positions past 2 the image is invisible anyway, so only the
        // three branches below decide what is seen.
        rankImage.setImageResource(R.mipmap.ic_room_consume_golden)
        when (position) {
            0 -> rankImage.setImageResource(R.mipmap.ic_room_consume_golden)
            1 -> rankImage.setImageResource(R.mipmap.ic_room_consume_silver)
            2 -> rankImage.setImageResource(R.mipmap.ic_room_consume_bronze)
            else -> {
                // The number text is set only here, so rows 0 to 2 may keep old text, but it is
                // hidden.
                indexText.text = formatIndex(position)
            }
        }
        coinText.text = vo.sumGold.toString()
    }

    private fun formatIndex(index: Int): String {
        // Position is zero-based and ranks 1 to 9 are padded to two digits: position 3 gives "04",
        // position 9 gives "10", position 12 gives "13".
        return if (index < 9 && index > -1) "0" + (index + 1) else (index + 1).toString()
    }

    companion object RoomConsumeHolderFactory {
        fun create(group: ViewGroup?, glide: RequestManager): RoomConsumeHolder {
            // attachToRoot is false so that the RecyclerView attaches the row itself.
            val view = LayoutInflater.from(group?.context).inflate(R.layout.item_room_consume, group, false)
            return RoomConsumeHolder(view, glide)
        }
    }
}
