/*
 * Fills one car row from a CarVo: the image, name, price, validity text, in-use tag, and the
 * labels and enabled state of the try and buy buttons. bind first resets the buttons to their
 * defaults, because holders are recycled and an earlier row may have disabled or recolored them.
 * In daysMode it shows plain try and buy labels; otherwise it chooses labels by whether the car is
 * in use and then by its status. The divider is hidden on the last row. The adapter builds holders
 * through the companion create.
 */
package com.galdanor.miyin.shop.adapter

import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.RequestManager
import com.galdanor.lib_business.car.vo.CarVo
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ImageLoader2
import com.galdanor.miyin.base.MiYinGlide
import com.galdanor.miyin.base.ui.BaseViewHolder2
import cn.velrovo.utilscore.util.DisplayUtils

/**
 * ItemHolder
 */
class CarViewHolder(view: View,
                    private val glide: RequestManager,
                    private val daysMode: Boolean)
    : BaseViewHolder2<CarVo>(view) {
    /**
     * 座驾图片
     */
    private val picView = itemView.findViewById<ImageView>(R.id.iv_car_pic)

    /**
     * 座驾名称
     */
    private val nameView = itemView.findViewById<TextView>(R.id.tv_car_name)

    /**
     * 座驾价格
     */
    private val priceView = itemView.findViewById<TextView>(R.id.tv_car_price)

    /**
     * 有效期
     */
    private val timeView = itemView.findViewById<TextView>(R.id.tv_car_time)

    /**
     * 试骑
     */
    val tryButton: Button = itemView.findViewById(R.id.btn_try_car)

    /**
     * 购买
     */
    val buyButton: Button = itemView.findViewById(R.id.btn_car_buy)

    /**
     * 底部线
     */
    private val lineView = itemView.findViewById<View>(R.id.view_line)

    /**
     * Marks a car that is in use.
     */
    private val tagView = itemView.findViewById<TextView>(R.id.tv_car_tag)

    override fun bind(vo: CarVo?, position: Int, itemCount: Int) {
        super.bind(vo, position, itemCount)
        // A null vo leaves every view as the previous bind set it.
        if (null == vo)
            return

        val pic = vo.pic
        if (pic.isNullOrEmpty()) {
            // Clearing cancels any pending load into the recycled view, so an older image cannot
            // arrive after the default icon is set.
            glide.clear(picView)
            picView.setImageResource(R.drawable.ic_default_icon)
        } else {
            // Requests an image resized to 125 by 77 dp, converted to pixels for this screen.
            MiYinGlide.with(picView)
                    .load(ImageLoader2.resizeUrl(pic, DisplayUtils.dp2px(picView.context, 125f), DisplayUtils.dp2px(picView.context, 77f)))
                    .placeholder(R.drawable.ic_default_icon)
                    .error(R.drawable.ic_default_icon)
                    .into(picView)
        }
        nameView.text = vo.name
        priceView.text = itemView.context.getString(R.string.car_price_format, vo.price)
        // Both modes use the same format string; daysMode fills it with vo.days, the owned mode
        // with vo.expireDate.
        timeView.text = itemView.context.getString(R.string.car_time_format,
                if (daysMode) vo.days else vo.expireDate)
        // Made visible again here because the off-shelf and expired branches below hide it, and
        // the holder may be reused.
        timeView.visibility = View.VISIBLE

        // using is true only when the byte is exactly 1.
        val using = vo.using == 1.toByte()

        // Visibility follows using in both modes, but the tag's text and background are set only
        // in the owned-mode branch below.
        tagView.visibility = if (using) View.VISIBLE else View.GONE

        // 默认模式
        buyButton.setBackgroundResource(R.drawable.bg_common_dialog_btn)
        // These defaults are restored on every bind because the status branches below disable the
        // buttons or change their color.
        buyButton.isEnabled = true
        tryButton.isEnabled = true
        tryButton.setTextColor(ContextCompat.getColor(itemView.context, R.color.color_8F3DFF))

        val resources = itemView.context?.resources
        // 普通购买模式下-默认文字-试骑和购买
        if (daysMode) {
            tryButton.text = resources?.getString(R.string.try_car)
            buyButton.text = resources?.getString(R.string.buy)
        } else { // 根据状态来配置相应的显示
            // An in-use car takes this branch whatever its status; for example, using 1 with an
            // off-shelf status still shows the renew label.
            if (using) {
                tryButton.text = resources?.getString(R.string.car_using)
                buyButton.text = resources?.getString(R.string.renew_car)
                tagView.text = resources?.getString(R.string.car_using)
                tagView.setBackgroundResource(R.drawable.ic_car_red_bg)
            } else {
                when (vo.status) {
                    CarVo.STATUS_OFF_SHELF -> { // 已下架：【试骑：可用】【购买：不可用】
                        tryButton.text = resources?.getString(R.string.try_car)
                        buyButton.setBackgroundResource(R.drawable.bg_common_dialog_disable_btn)
                        buyButton.isEnabled = false
                        buyButton.text = resources?.getString(R.string.out_of_shelf)
                        // 隐藏时间
                        timeView.visibility = View.GONE
                    }
                    CarVo.STATUS_OUT_OF_DATE -> { // 已过期：【试骑：不可用】，【购买：可用】
                        tryButton.setTextColor(ContextCompat.getColor(itemView.context, R.color.color_6A6878))
                        tryButton.text = resources?.getString(R.string.out_of_date)
                        tryButton.isEnabled = false
                        buyButton.text = resources?.getString(R.string.buy)
                        // 隐藏时间
                        timeView.visibility = View.GONE
                    }
                    CarVo.STATUS_USER_CAN_USE -> { // 【试骑：使用】，【购买：续费】，【价格显示为续费】
                        tryButton.text = resources?.getString(R.string.car_use)

                        val renewPrice = vo.renewPrice
                        // This replaces the price set from vo.price above with the renewal price.
                        priceView.text = itemView.context.getString(R.string.car_price_format, renewPrice)

                        buyButton.text = resources?.getString(R.string.renew_car)
                    }
                }
            }
        }

        // 绘制线条
        lineView.visibility = if (position != itemCount - 1) View.VISIBLE else View.GONE
    }

    /**
     * 创建ViewHolder的工厂类
     */
    companion object {
        /**
         * 创建ViewHolder
         *
         * @param group ViewGroup
         */
        fun create(group: ViewGroup?, glide: RequestManager, daysMode: Boolean): CarViewHolder {
            // attachToRoot is false because the RecyclerView adds the row itself, while group
            // still supplies the layout params.
            val view = LayoutInflater.from(group?.context).inflate(R.layout.item_car, group, false)
            return CarViewHolder(view, glide, daysMode)
        }
    }
}
