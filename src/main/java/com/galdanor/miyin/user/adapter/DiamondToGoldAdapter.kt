/*
 * Shows diamond-to-gold exchange options in a RecyclerView and keeps one row marked as selected.
 * The adapter reads items straight from the list it was given and binds each into a
 * DiamondToGoldViewHolder. It tracks the chosen row by position in selectedPosition, which starts
 * at 0, so the first row is drawn as selected. A tap clears the old row, marks the tapped one and
 * passes its item to listener.
 */
package com.galdanor.miyin.user.adapter

import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galdanor.lib_business.pay.vo.DiamondToGoldItem
import com.galdanor.miyin.R

class DiamondToGoldAdapter(redeemItemList: MutableList<DiamondToGoldItem>, val listener: (DiamondToGoldItem) -> Unit)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val diamondItems = redeemItemList
    /**
     * Index of the highlighted row; a row is drawn selected only when its bind position equals
     * this value.
     */
    private var selectedPosition = 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        if (holder !is DiamondToGoldViewHolder) {
            return
        }

        val diamondItem = diamondItems[position]
        holder.goldNumView.text = diamondItem.goldNum.toString()
        holder.prodNameView.text = diamondItem.prodName
        holder.prodNameView.visibility = if (TextUtils.isEmpty(diamondItem.prodName)) View.GONE else View.VISIBLE
        holder.diamondNumView.text = String.format("钻石 %d", diamondItem.diamondNum.toInt())


        holder.diamondNumView.isSelected = selectedPosition == position
        holder.itemView.setOnClickListener {
            // The old row has no holder reference here, so it is redrawn through
            // notifyItemChanged, whose rebind compares against the updated selectedPosition; the
            // size check keeps the index inside the list if it has shrunk.
            if (selectedPosition != holder.adapterPosition && selectedPosition < diamondItems.size) {
                diamondItems[selectedPosition].selected = false
                notifyItemChanged(selectedPosition)
            }

            selectedPosition = holder.adapterPosition
            holder.diamondNumView.isSelected = true

            listener(diamondItem)
        }
    }

    override fun getItemCount() = diamondItems.size

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return DiamondToGoldViewHolder(LayoutInflater.from(parent!!.context)
                .inflate(R.layout.item_diamond_to_gold, parent, false))

    }

    class DiamondToGoldViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val goldNumView = itemView.findViewById<TextView>(R.id.tv_name)
        val prodNameView = itemView.findViewById<TextView>(R.id.tv_desc)
        val diamondNumView = itemView.findViewById<TextView>(R.id.tv_total_num)
    }

}
