/*
 * Inflates one cell layout per gift and binds it through GiftWallHolder. The holder looks up the
 * icon, name and count views once, then fills them from a GiftWallVo, loading the icon with Glide.
 * Every item uses the same view type.
 */
package com.galdanor.miyin.user.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.RequestManager
import com.galdanor.lib_business.gift.vo.GiftWallVo
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ImageLoader2
import com.galdanor.miyin.base.ui.BaseRecyclerAdapter
import com.galdanor.miyin.base.ui.BaseViewHolder2

/**
 * The gift wall of a profile: each gift received, with its name and how many.
 */
class GiftAdapter(private val glide: RequestManager) : BaseRecyclerAdapter<GiftWallVo, GiftAdapter.GiftWallHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GiftWallHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_user_gift, parent, false)
        return GiftWallHolder(view, glide)
    }

    override fun onBindViewHolder(holder: GiftWallHolder, position: Int) {
        holder.bind(getItem(position), position, itemCount)
    }

    class GiftWallHolder(rootView: View, private val glide: RequestManager) : BaseViewHolder2<GiftWallVo>(rootView) {
        /**
         * The !! makes a layout that lacks one of these ids fail as soon as the holder is built,
         * not later at bind time.
         */
        private val iconView: ImageView = rootView.findViewById(R.id.iv_user_gift_icon)!!
        private val nameView: TextView = rootView.findViewById(R.id.tv_user_gift_name)!!
        private val amountView: TextView = rootView.findViewById(R.id.tv_user_gift_amount)!!

        override fun bind(data: GiftWallVo?, position: Int, viewId: Int) {
            super.bind(data, position, viewId)
            // With a null item only the base bind runs, so the views keep whatever they showed
            // before.
            if (data == null) return
            // The icon URL goes through ImageLoader2.resizeUrl with 120 by 120, and the default
            // icon is shown both while the image loads and if loading fails.
            glide.load(ImageLoader2.resizeUrl(data.giftUrl, 120, 120))
                    .placeholder(R.drawable.ic_default_icon)
                    .error(R.drawable.ic_default_icon)
                    .into(iconView)
            nameView.text = data.giftName
            // The count is placed into the gift_wall_amount string, so its wording comes from
            // resources.
            amountView.text = itemView.context.getString(R.string.gift_wall_amount, data.amount)
        }
    }
}
