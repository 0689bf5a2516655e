/*
 * Picks a holder for each row from HomeItem.itemType, and every holder rebuilds its child views on
 * each bind. Taps are routed through Router. The injected Glide request manager is shared by all
 * holders, so image loads follow the lifecycle the caller bound it to. bindRoom fills a room cell
 * the same way for recommended and popular rooms.
 */
package com.galdanor.miyin.home.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.velrovo.utilscore.util.DisplayUtils
import com.bumptech.glide.RequestManager
import com.galdanor.lib_business.home.vo.BannerVo
import com.galdanor.lib_business.home.vo.HomeItem
import com.galdanor.lib_business.room.vo.RoomVo
import com.galdanor.miyin.R
import com.galdanor.miyin.base.Router
import com.galdanor.miyin.base.ui.BaseRecyclerAdapter
import com.galdanor.miyin.base.ui.BaseViewHolder2

/**
 * 首页列表：banner、推荐房间、热门房间标题、热门房间（每行最多3个）
 *
 * One row per HomeItem, its itemType choosing the row: BANNER and RECOMMEND scroll sideways,
 * NORMAL_TITLE is the title above the popular rooms, NORMAL holds up to three rooms. A room opens
 * its chat room; a banner opens what it links to.
 */
class HomeItemAdapter(private val glide: RequestManager) : BaseRecyclerAdapter<HomeItem, BaseViewHolder2<HomeItem>>() {

    /** The first page: a null list leaves the rows as they are. */
    fun setItems(list: List<HomeItem>?) {
        setData(list)
    }

    /** A following page, appended. */
    fun addItems(list: List<HomeItem>?) {
        addData(list)
    }

    override fun getItemViewType(position: Int): Int {
        // Returns the HomeItem constant directly, so onCreateViewHolder can switch on it.
        return items[position].itemType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder2<HomeItem> {
        val inflater = LayoutInflater.from(parent.context)
        // Any type other than the three named ones, NORMAL included, gets the rooms holder.
        return when (viewType) {
            // Banners and recommendations share one scroll layout and differ only in the views
            // their holder adds.
            HomeItem.BANNER -> BannerHolder(inflater.inflate(R.layout.item_home_scroll, parent, false), glide)
            HomeItem.RECOMMEND -> RecommendHolder(inflater.inflate(R.layout.item_home_scroll, parent, false), glide)
            HomeItem.NORMAL_TITLE -> TitleHolder(inflater.inflate(R.layout.item_home_title, parent, false))
            else -> RoomsHolder(inflater.inflate(R.layout.item_home_rooms, parent, false), glide)
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder2<HomeItem>, position: Int) {
        holder.bind(getItem(position), position, itemCount)
    }

    /**
     * Declares no bind of its own; its layout has nothing per item to fill.
     */
    private class TitleHolder(view: View) : BaseViewHolder2<HomeItem>(view)

    /** The banners side by side, each as wide as the page. */
    private class BannerHolder(view: View, private val glide: RequestManager) : BaseViewHolder2<HomeItem>(view) {
        private val container = view.findViewById<LinearLayout>(R.id.ll_home_scroll)

        override fun bind(data: HomeItem?, position: Int, viewId: Int) {
            // A recycled holder still holds the previous item's banners, so they are cleared
            // before new ones are added.
            container.removeAllViews()
            val context = container.context
            val margin = DisplayUtils.dp2px(context, 4f)
            // Example: on a 1080 px wide screen at density 3, margin is 12 px and width is 1080 −
            // 72 − 24 = 984 px.
            val width = DisplayUtils.getScreenWidth(context) - DisplayUtils.dp2px(context, 24f) - 2 * margin
            data?.bannerList?.forEach { banner ->
                val image = ImageView(context)
                image.scaleType = ImageView.ScaleType.CENTER_CROP
                // The height is two fifths of the width, using integer division; 984 gives 393 px.
                val lp = LinearLayout.LayoutParams(width, width * 2 / 5)
                lp.leftMargin = margin
                lp.rightMargin = margin
                container.addView(image, lp)
                glide.load(banner.bannerPic)
                        .placeholder(R.drawable.ic_default_banner)
                        .error(R.drawable.ic_default_banner)
                        .into(image)
                // The listener captures this banner's own object, so each image opens its own
                // target.
                image.setOnClickListener { openBanner(it, banner) }
            }
        }

        /** skipType 1: a room (skipUri is its uid), 2: an H5 page, 3: a page of the app. */
        private fun openBanner(view: View, banner: BannerVo) {
            // An empty skipUri does nothing, whatever the skipType.
            if (TextUtils.isEmpty(banner.skipUri)) {
                return
            }
            when (banner.skipType) {
                1 -> {
                    // A skipUri that does not parse as a number leaves the tap without effect.
                    try {
                        Router.openRoom(view.context, banner.skipUri.toLong())
                    } catch (e: NumberFormatException) {
                    }
                }
                2 -> Router.openH5(view.context, banner.skipUri)
                // Any other skipType is ignored.
                3 -> Router.navigate(view.context, banner.skipUri)
            }
        }
    }

    /** The recommended rooms, scrolled sideways. */
    private class RecommendHolder(view: View, private val glide: RequestManager) : BaseViewHolder2<HomeItem>(view) {
        private val container = view.findViewById<LinearLayout>(R.id.ll_home_scroll)

        override fun bind(data: HomeItem?, position: Int, viewId: Int) {
            // Cleared for the same reason as the banners: the holder is recycled.
            container.removeAllViews()
            data?.recomList?.forEach { room ->
                val cell = LayoutInflater.from(container.context).inflate(R.layout.item_home_room, container, false)
                container.addView(cell)
                bindRoom(cell, room, glide)
            }
        }
    }

    /** Up to three popular rooms sharing the row's width; a short last row keeps the same cell width. */
    private class RoomsHolder(view: View, private val glide: RequestManager) : BaseViewHolder2<HomeItem>(view) {
        private val container = view.findViewById<LinearLayout>(R.id.ll_home_rooms)

        override fun bind(data: HomeItem?, position: Int, viewId: Int) {
            container.removeAllViews()
            // A null list still draws three invisible cells, so the row keeps its layout.
            val rooms = data?.normalList ?: emptyList()
            for (i in 0 until 3) {
                val cell = LayoutInflater.from(container.context).inflate(R.layout.item_home_room, container, false)
                // Width 0 with weight 1 gives each of the three cells a third of the row.
                container.addView(cell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                if (i < rooms.size) {
                    bindRoom(cell, rooms[i], glide)
                } else {
                    // INVISIBLE rather than GONE keeps the empty slot's space. For example, with
                    // two rooms, cells 0 and 1 are filled and cell 2 is hidden but keeps its
                    // width.
                    cell.visibility = View.INVISIBLE
                }
            }
        }
    }

    companion object {
        /** Cover (the owner's avatar), title and online count of one room; a tap opens the room. */
        private fun bindRoom(cell: View, room: RoomVo, glide: RequestManager) {
            val avatar = cell.findViewById<ImageView>(R.id.iv_home_room_avatar)
            // An empty avatar shows the default picture without starting a load.
            if (TextUtils.isEmpty(room.avatar)) {
                avatar.setImageResource(R.drawable.ic_default_img)
            } else {
                glide.load(room.avatar)
                        .placeholder(R.drawable.ic_default_img)
                        .error(R.drawable.ic_default_img)
                        .into(avatar)
            }
            cell.findViewById<TextView>(R.id.tv_home_room_title).text = room.title
            cell.findViewById<TextView>(R.id.tv_home_room_online).text =
                    cell.context.getString(R.string.room_online, room.onlineNum ?: 0)
            cell.setOnClickListener { Router.openRoom(it.context, room.uid) }
        }
    }
}
