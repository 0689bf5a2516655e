/*
 * Binds one car row. It loads the car picture through the shared Glide RequestManager, resized to
 * 228 by 128, and shows at most one flag chosen from the item's status and using fields. The flag
 * view is reset on each bind and then set by the first matching case.
 */
package com.galdanor.miyin.user.holder

import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.RequestManager
import com.galdanor.lib_business.car.vo.CarVo
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ImageLoader2
import com.galdanor.miyin.base.ui.BaseViewHolder2

class CarHolder(private val rootView: View, private val glide: RequestManager)
    : BaseViewHolder2<CarVo>(rootView) {
    companion object {
        fun create(parent: ViewGroup?, glide: RequestManager): CarHolder {
            val view = LayoutInflater.from(parent?.context)
                    .inflate(R.layout.item_user_car, parent, false)
            return CarHolder(view, glide)
        }
    }

    val picView = rootView.findViewById<ImageView>(R.id.iv_user_car_pic)
    private val flagView = rootView.findViewById<TextView>(R.id.tv_user_car_flag)

    override fun bind(t: CarVo?, layoutPosition: Int, adapterPosition: Int) {
        super.bind(t, layoutPosition, adapterPosition)

        // A null item returns before anything is reset, so the recycled view keeps the image and
        // flag it showed last.
        if (t == null) return

        // The same default icon serves as placeholder and error image, so a failed or missing URL
        // still fills the slot.
        glide.load(ImageLoader2.resizeUrl(t.pic, 228, 128))
                .placeholder(R.drawable.ic_default_icon)
                .error(R.drawable.ic_default_icon)
                .into(picView)

        // Reset first because views are recycled. Without this, a flag from an earlier item would
        // stay on a card that needs none.
        flagView.visibility = View.GONE

        // Status flags take precedence over the "in use" flag
        if (t.status == CarVo.STATUS_OUT_OF_DATE) {
            // Out-of-date and off-shelf cars share the grey flag style and differ only in text.
            flagView.visibility = View.VISIBLE
            flagView.text = rootView.resources.getString(R.string.out_of_date)
            flagView.setBackgroundResource(R.drawable.bg_user_car_flag)
            flagView.setTextColor(ContextCompat.getColor(rootView.context, R.color.color_6A6878))
        } else if (t.status == CarVo.STATUS_OFF_SHELF) {
            flagView.visibility = View.VISIBLE
            flagView.text = rootView.resources.getString(R.string.out_of_shelf)
            flagView.setBackgroundResource(R.drawable.bg_user_car_flag)
            flagView.setTextColor(ContextCompat.getColor(rootView.context, R.color.color_6A6878))
        } else if (t.using == 1.toByte()) {
            flagView.visibility = View.VISIBLE
            flagView.text = rootView.resources.getString(R.string.car_using)
            flagView.setBackgroundResource(R.drawable.bg_user_car_red_flag)
            flagView.setTextColor(Color.WHITE)
        }
    }
}
