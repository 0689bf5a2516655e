/*
 * Shows a list of gifts and keeps a single selected gift in it. Each row draws its icon, name,
 * gold price and four badges from a GiftVo. A tap first marks that gift selected in the shared
 * list and clears the marker on every holder attached to the parent RecyclerView. It then calls
 * the click callback and sets the tapped row's marker. The selected flag on the GiftVo objects is
 * the lasting state, so rows bound later draw their marker from it.
 */
package com.galdanor.miyin.room.adapter

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.velrovo.utilscore.util.DisplayUtils
import com.galdanor.lib_business.gift.vo.GiftVo
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ImageLoader2
import com.galdanor.miyin.base.MiYinGlide

/**
 * parent must be the RecyclerView this adapter is attached to, because selectGift reads the
 * holders of its children.
 */
class GiftPanelAdapter(context: Context, giftInfoList: List<GiftVo>, onGiftItemClick: (GiftVo) -> Unit, private val parent: RecyclerView) : RecyclerView.Adapter<GiftPanelAdapter.GiftViewHolder>() {

    private var context = context
    private val gifts = giftInfoList
    private var onGiftClick = onGiftItemClick
    /**
     * Icon edge in pixels, worked out once from 50dp and used as both width and height in every
     * image request.
     */
    private val iconSize = DisplayUtils.dp2px(context, 50f)

    override fun onBindViewHolder(holder: GiftPanelAdapter.GiftViewHolder?, position: Int) {

        holder?.let {

            val giftVo = gifts.get(position)

            // The marker is read from the model on each bind, so a recycled holder does not keep
            // another gift's marker.
            holder.selectedIcon.isSelected = giftVo.selected

            holder.layout.setOnClickListener {
                selectGift(giftVo)
                onGiftClick.invoke(giftVo)
                // This runs after selectGift, which has just cleared every visible marker, this
                // one included; in the other order no row would show a marker.
                holder.selectedIcon.isSelected = true
            }

            ImageLoader2.loadSized(MiYinGlide.with(holder.giftIcon), giftVo.giftUrl, holder.giftIcon, iconSize, iconSize, R.drawable.ic_default_img)
            holder.giftName.setText(giftVo.giftName)
            holder.giftPrice.setText(giftVo.goldPrice.toString())


            // Each badge is shown only when its flag is set, and removed from layout otherwise.
            holder.ivEffect.visibility = if (giftVo.isEffect) View.VISIBLE else View.GONE
            holder.ivLimit.visibility = if (giftVo.isTimeLimit) View.VISIBLE else View.GONE
            holder.ivMagic.visibility = if (giftVo.isMagic) View.VISIBLE else View.GONE
            holder.ivNew.visibility = if (giftVo.isNew) View.VISIBLE else View.GONE
        }
    }


    /**
     * Sets selected on every gift whose giftId equals the given one and clears it on all others,
     * so duplicate ids would all be selected. There is no notify call, so only attached rows
     * change on screen.
     */
    fun selectGift(selectedGift: GiftVo) {

        for (index in gifts.indices) {
            gifts.get(index).selected = selectedGift.giftId == gifts.get(index).giftId
        }

        // Clear the marker on every visible holder; the clicked holder is marked again by the caller
        for (index in 0 until parent.childCount) {
            // The cast needs every child of parent to hold a GiftViewHolder made by this adapter.
            val viewHolder = parent.getChildViewHolder(parent.getChildAt(index)) as GiftViewHolder

            viewHolder.selectedIcon.isSelected = false
        }
    }

    override fun getItemCount(): Int {
        return gifts.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): GiftViewHolder {

        val convertView = LayoutInflater.from(context).inflate(R.layout.item_gift, parent, false)
        return GiftViewHolder(convertView)
    }


    class GiftViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        val giftIcon = root.findViewById(R.id.iv_gift_image) as ImageView
        val giftName = root.findViewById(R.id.tv_gift_name) as TextView
        val giftPrice = root.findViewById(R.id.tv_gift_price) as TextView
        val selectedIcon = root.findViewById(R.id.iv_gift_selected) as ImageView
        val ivNew = root.findViewById<TextView>(R.id.tv_gift_new)
        val ivLimit = root.findViewById<TextView>(R.id.tv_gift_limit)
        val ivEffect = root.findViewById<TextView>(R.id.tv_gift_effect)
        val ivMagic = root.findViewById<TextView>(R.id.tv_gift_magic)

        val layout: ConstraintLayout = root.findViewById(R.id.cl_gift_layout)
    }
}
