/*
 * Shows withdrawal options in a RecyclerView with single selection, reusing the pay item layout.
 * Each row puts the cash amount in tv_name and the product name in tv_total_num, and hides the
 * description. The first row starts selected, and a tap moves the highlight and passes the item to
 * listener.
 */
package com.galdanor.miyin.user.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galdanor.lib_business.pay.vo.WithdrawItem
import com.galdanor.miyin.R

class WithdrawAdapter(redeemItemList: MutableList<WithdrawItem>, val listener: (WithdrawItem) -> Unit)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

   private val withdrawItems = redeemItemList
    private var selectedPosition = 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        if (holder !is WithdrawViewHolder) {
            return
        }

        val withdrawItem = withdrawItems[position]
        // The amount goes into the view the layout names tv_name, e.g. cashNum 100 shows as ￥100.
        holder.amountView.text = String.format("￥%d", withdrawItem.cashNum)
        holder.descView.visibility =  View.GONE
        holder.nameView.text = withdrawItem.cashProdName

        // Selection is shown on the product name view, which is the tv_total_num slot of the
        // shared layout.
        holder.nameView.isSelected = selectedPosition == position
        holder.itemView.setOnClickListener {
            if (selectedPosition != holder.adapterPosition && selectedPosition < withdrawItems.size) {
                withdrawItems[selectedPosition].selected = false
                notifyItemChanged(selectedPosition)
            }

            selectedPosition = holder.adapterPosition
            holder.nameView.isSelected = true

            listener(withdrawItem)
        }
    }

    override fun getItemCount() = withdrawItems.size

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return WithdrawViewHolder(LayoutInflater.from(parent!!.context)
                .inflate(R.layout.item_pay_or_redeem, parent, false))

    }

    class WithdrawViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val amountView = itemView.findViewById<TextView>(R.id.tv_name)
        val descView = itemView.findViewById<TextView>(R.id.tv_desc)
        val nameView = itemView.findViewById<TextView>(R.id.tv_total_num)
    }

}
