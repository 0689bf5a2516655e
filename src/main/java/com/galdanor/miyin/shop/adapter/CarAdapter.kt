/*
 * Binds CarVo items into CarViewHolder rows and forwards try, buy and row taps to listeners.
 * daysMode is fixed at construction and goes to every holder and to both button callbacks, so a
 * listener can see which mode the list is in.
 */
package com.galdanor.miyin.shop.adapter

import android.view.ViewGroup
import com.bumptech.glide.RequestManager
import com.galdanor.lib_business.car.vo.CarVo
import com.galdanor.miyin.base.ui.BaseRecyclerAdapter
import com.galdanor.miyin.base.ui.BaseViewHolder2

/**
 * 座驾
 */
class CarAdapter(private val glide: RequestManager, private val daysMode: Boolean = true) : BaseRecyclerAdapter<CarVo, BaseViewHolder2<CarVo>>() {

    private var carClickListener: CarClickListener? = null


    override fun onCreateViewHolder(group: ViewGroup?, viewType: Int): BaseViewHolder2<CarVo> {
        return CarViewHolder.create(group, glide, daysMode)
    }

    /**
     * Holders of any other type are left unbound. Listeners are set again on every bind, so the
     * captured vo and position always match the row's current contents.
     */
    override fun onBindViewHolder(holder: BaseViewHolder2<CarVo>?, position: Int) {
        if (holder is CarViewHolder) {
            val vo = getItem(position)

            holder.bind(vo, position, itemCount)

            // carClickListener stays null until setListener is called, and taps on either button
            // do nothing until then.
            holder.tryButton.setOnClickListener {
                carClickListener?.onTryClick(vo, position, daysMode)
            }
            holder.buyButton.setOnClickListener {
                carClickListener?.onBuyClick(vo, position, daysMode)
            }

            // Row taps go to the base adapter's item listener, which is separate from the button
            // callbacks.
            holder.itemView.setOnClickListener {
                getOnItemClickListener()?.onItemClick(vo, position)
            }
        }
    }

    fun setListener(listener: CarClickListener) {
        carClickListener = listener
    }

    /**
     * 试骑、购买按钮点击回调
     */
    interface CarClickListener {
        fun onTryClick(vo: CarVo?, position: Int, daysMode: Boolean)

        fun onBuyClick(vo: CarVo?, position: Int, daysMode: Boolean)
    }

}
