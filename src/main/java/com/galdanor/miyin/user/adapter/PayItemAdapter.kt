/*
 * Shows purchasable pay items in a RecyclerView with single selection. Each row binds a name, an
 * optional description and a price, and the first row starts selected. A tap moves the highlight
 * to that row and passes the item to listener.
 */
package com.galdanor.miyin.user.adapter

import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galdanor.lib_business.pay.vo.PayItem
import com.galdanor.miyin.R

class PayItemAdapter(payItemList: MutableList<PayItem>, val listener: (PayItem) -> Unit)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val payItems = payItemList
    private var selectedPosition = 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        if (holder !is PayItemViewHolder) {
            return
        }

        val item = payItems[position]
        holder.nameView.text = item.prodName
        holder.descView.text = item.prodDesc
        holder.descView.visibility = if (TextUtils.isEmpty(item.prodDesc)) View.GONE else View.VISIBLE
        // Money is formatted as a whole number after the currency sign, e.g. 30 shows as ￥30.
        holder.totalNumView.text = String.format("￥%d", item.money)


        // Only the price view carries the selected state; the rest of the row is not marked.
        holder.totalNumView.isSelected = selectedPosition == position
        holder.itemView.setOnClickListener {
            if (selectedPosition != holder.adapterPosition && selectedPosition < payItems.size) {
                payItems[selectedPosition].selected = false
                notifyItemChanged(selectedPosition)
            }

            // adapterPosition is read at tap time rather than using the bound position, so it
            // reflects moves since the bind.
            selectedPosition = holder.adapterPosition
            holder.totalNumView.isSelected = true

            listener(item)
        }
    }

    override fun getItemCount() = payItems.size

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return PayItemViewHolder(LayoutInflater.from(parent!!.context)
                .inflate(R.layout.item_pay_or_redeem, parent, false))

    }

    class PayItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView = itemView.findViewById<TextView>(R.id.tv_name)
        val descView = itemView.findViewById<TextView>(R.id.tv_desc)
        val totalNumView = itemView.findViewById<TextView>(R.id.tv_total_num)
    }

}
