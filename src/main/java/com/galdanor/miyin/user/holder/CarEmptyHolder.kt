/*
 * List row shown when a user has no cars. Its message and button text come from the bound CarVo,
 * and the button calls Router.openShopCar.
 */
package com.galdanor.miyin.user.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.galdanor.lib_business.car.vo.CarVo
import com.galdanor.miyin.R
import com.galdanor.miyin.base.Router
import com.galdanor.miyin.base.ui.BaseViewHolder2

class CarEmptyHolder(private val rootView: View) : BaseViewHolder2<CarVo>(rootView) {
    companion object {
        fun create(parent: ViewGroup?): CarEmptyHolder {
            val view = LayoutInflater.from(parent?.context)
                    .inflate(R.layout.item_user_car_empty, parent, false)
            return CarEmptyHolder(view)
        }
    }

    private val emptyTextView = rootView.findViewById<TextView>(R.id.tv_user_car_empty)
    private val buyButton = rootView.findViewById<Button>(R.id.btn_buy_now)

    init {
        // The listener is set once per holder rather than on each bind. It reads the view's
        // context at click time and always passes 0.
        buyButton.setOnClickListener {
            val context = rootView.context
            Router.openShopCar(context, 0)
        }
    }

    override fun bind(t: CarVo?, layoutPosition: Int, adapterPosition: Int) {
        super.bind(t, layoutPosition, adapterPosition)
        // A null item clears both the message and the button text.
        emptyTextView.text = t?.emptyText
        buyButton.text = t?.btnText
    }
}
