/*
 * Shows room backgrounds, each with a picture, a name and a check box, and keeps the checked state
 * on the RoomBgVo items. Binding stores the item as a tag on both the check box and the row. A
 * check box tap sets isChecked only on items with the tagged id, redraws all rows and tells the
 * select listener. A row tap passes the tag and position to the base adapter's item click
 * listener. Holders share the adapter's Glide RequestManager.
 */
package com.galdanor.miyin.room.adapter

import android.support.v7.widget.AppCompatCheckBox
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.velrovo.utilscore.log.LogUtils
import com.bumptech.glide.RequestManager
import com.galdanor.lib_business.room.vo.RoomBgVo
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ImageLoader2
import com.galdanor.miyin.base.ui.BaseRecyclerAdapter
import com.galdanor.miyin.base.ui.BaseViewHolder2

class RoomBgAdapter(private val glide: RequestManager) : BaseRecyclerAdapter<RoomBgVo, RoomBgAdapter.RoomBgVeiwHolder>() {

    private var selectListener: RoomBgSelectListener? = null

    interface RoomBgSelectListener {
        fun onRoomBgSelected(roomBg: RoomBgVo)
    }

    override fun onBindViewHolder(holder: RoomBgVeiwHolder?, position: Int) {
        holder?.let {
            val vo = getItem(position)
            it.bind(vo, position, itemCount)
            // The item is read from the tag when the tap happens, so the handler uses whatever
            // this holder last bound.
            it.cbRoomBg?.setOnClickListener { v ->
                val roomBgVo = v?.tag
                if (roomBgVo is RoomBgVo) {
                    // Every item whose id matches is checked and the rest are cleared, which gives
                    // a single choice when ids are unique.
                    items.forEach {
                        it.isChecked = roomBgVo.id == it.id
                    }
                    // A full refresh lets every bound check box redraw from isChecked.
                    notifyDataSetChanged()
                    LogUtils.logVerbose("isChecked---$roomBgVo")
                    selectListener?.onRoomBgSelected(roomBgVo)
                }
            }
            it.itemView.setOnClickListener { view ->
                val tag: Any? = view?.tag
                if (tag is RoomBgVo) {
                    // position is the value captured at bind time.
                    getOnItemClickListener()?.onItemClick(tag, position)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RoomBgVeiwHolder {
        return RoomBgVeiwHolder.create(parent, glide)
    }

    /**
     * This registers the check-box selection listener; row taps go to the base class's
     * getOnItemClickListener instead.
     */
    fun setOnItemClickListener(listener: RoomBgSelectListener) {
        this.selectListener = listener
    }

    override fun addData(list: List<RoomBgVo>?) {
        super.addData(list)
    }

    class RoomBgVeiwHolder(view: View, private val glide: RequestManager) : BaseViewHolder2<RoomBgVo>(view) {
        private val root: View = view
        private val ivRoombg = root.findViewById<ImageView>(R.id.iv_room_bg_pic)
        private val tvRoomName = root.findViewById<TextView>(R.id.tv_room_bg_name)
        val cbRoomBg = root.findViewById<AppCompatCheckBox>(R.id.cb_room_bg)

        companion object RoomBgViewHolderFactory {
            fun create(parent: ViewGroup?, glide: RequestManager): RoomBgVeiwHolder {
                val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_room_bg, parent, false)
                return RoomBgVeiwHolder(view, glide)
            }
        }

        override fun bind(vo: RoomBgVo?, position: Int, count: Int) {
            super.bind(vo, position, count)
            // Tags are set before the null check, so a null item leaves both click handlers doing
            // nothing while the picture and name keep what they last showed.
            cbRoomBg?.tag = vo
            itemView.tag = vo
            vo ?: return
            if (TextUtils.isEmpty(vo.pict)) {
                // Clearing cancels any load still pending for an earlier item, so it cannot
                // replace the placeholder later.
                glide.clear(ivRoombg)
                ivRoombg.setImageResource(R.drawable.ic_default_img)
            } else {
                // Corners are rounded by the home_item_corner dimension.
                ImageLoader2.loadBanner(glide, vo.pict!!, ivRoombg, itemView.resources.getDimensionPixelSize(R.dimen.home_item_corner))
            }
            tvRoomName.text = vo.name
            cbRoomBg.isChecked = vo.isChecked
        }
    }
}
