/*
 * Shows a paged list of gift records in a RecyclerView. Date header rows and gift rows share one
 * records list, and the sticky-header callbacks let a DecorationStickyHeader pin the current day's
 * date. Header rows get their own view type and layout, while other positions fall through to the
 * LoadMoreAdapter base. Each new page passes through dropDuplicateHeader before the base appends
 * it. The mode set at construction switches every gift row between a "to" line with a minus gold
 * amount and a "by" line with a plus diamond amount.
 */
package com.galdanor.miyin.user.adapter

import android.support.v7.widget.RecyclerView
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.velrovo.utilscore.util.DisplayUtils
import com.galdanor.lib_business.bill.repository.BillRepository
import com.galdanor.lib_business.bill.vo.RecordItemVo
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ImageLoader2
import com.galdanor.miyin.base.LoadMoreAdapter
import com.galdanor.miyin.base.MiYinGlide
import com.galdanor.miyin.user.widget.DecorationStickyHeader

/**
 * 礼物记录
 */
class BillGiftAdapter(private val records: MutableList<RecordItemVo>, loadMoreListener: () -> Unit = {}
                      , pageSize: Int = BillRepository.pageSize, parent: RecyclerView, private val mode: Int = MODE_DIAMOND
) : LoadMoreAdapter<RecordItemVo>(records, loadMoreListener, pageSize, parent), DecorationStickyHeader.StickyHeader {

    // Scans back from the child's adapter position to the nearest header row and writes that row's
    // date into the shared sticky header view. For example, with records [H1, A, B, H2, C], a
    // child at position 2 checks 2, 1 and 0, then takes H1's date.
    override fun fillStickyHeader(header: View, parent: RecyclerView, child: View) {
        val pos = parent.getChildAdapterPosition(child)
        // A position outside records, such as -1 (NO_POSITION) for a detached child, or a row past
        // the data, leaves the header text as it was.
        if (pos >= 0 && pos < records.size) {
            val index = (pos downTo 0).firstOrNull { records[it].isHeader }
            // Null when no header sits at or above pos; the header view then keeps the text it
            // last had.
            if (index != null) {
                val headerVo = records[index]
                header.findViewById<TextView>(R.id.tv_header_title)?.text = DateFormat.format("yyyy-MM-dd", headerVo.date)
            }
        }
    }

    // Tells the decoration whether this child is itself a date row; any position outside records
    // counts as not a header.
    override fun isHeaderView(parent: RecyclerView, child: View): Boolean {
        val pos = parent.getChildAdapterPosition(child)
        if (pos >= 0 && pos < records.size) {
            return records[pos].isHeader
        }
        return false
    }

    // Compares the date of the last header already held with the first header in the incoming
    // page. When they match, that incoming header is removed, so one day that spans a page break
    // keeps a single title. Only the new page's first header is checked, and the list passed in is
    // edited in place and returned.
    private fun dropDuplicateHeader(newRecords: MutableList<RecordItemVo>): MutableList<RecordItemVo> {
        // 处理可能的头部重复情况
        val index = (records.size - 1 downTo 0).firstOrNull { records[it].isHeader }
        // With no header in records yet, for example an empty adapter, the page passes through
        // unchanged.
        if (index != null) {
            val headerDate = records[index].date
            val headerIndex = (0 until newRecords.size).firstOrNull { newRecords[it].isHeader }
            if (headerIndex != null) {
                val newDate = newRecords[headerIndex]
                if (newDate.date == headerDate) {
                    // 已经有对应的头部，删除新数据中重复的头部
                    newRecords.remove(newDate)
                }
            }
        }
        return newRecords
    }

    // Every page on the mutable path is de-duplicated before the base appends it; the read-only
    // overload below copies the page and then calls this method.
    override fun addData(newRecords: MutableList<RecordItemVo>) {
        super.addData(dropDuplicateHeader(newRecords))
    }

    // Header rows report VIEW_TYPE_HEADER; every other position, including any at or past
    // records.size, takes the base class's type.
    override fun getItemViewType(position: Int): Int {
        return if (position < records.size && records[position].isHeader) {
            VIEW_TYPE_HEADER
        } else super.getItemViewType(position)
    }

    // Any view type other than LoadMoreAdapter.typeItem and VIEW_TYPE_HEADER yields null here.
    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        when (viewType) {
            LoadMoreAdapter.typeItem -> return GiftViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_bill_gift, parent, false))
            VIEW_TYPE_HEADER -> return HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_sticky_header, parent, false))
        }
        return null
    }

    // Any mode value other than modeGold, not only MODE_DIAMOND, renders as diamond.
    private fun isGoldMode(): Boolean {
        return mode == modeGold
    }

    override fun bindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        if (holder is GiftViewHolder) {
            val record = records[position]
            // The avatar URL is requested at 45dp square and circle-cropped; the gift icon below
            // is requested at 60dp square and not cropped.
            MiYinGlide.with(holder.avatarView).load(ImageLoader2.resizeUrl(record.targetAvatar, DisplayUtils.dp2px(holder.itemView.context,45f),DisplayUtils.dp2px(holder.itemView.context,45f))).transform(com.bumptech.glide.load.resource.bitmap.CircleCrop())
                .placeholder(R.drawable.ic_default_img).into(holder.avatarView)
            holder.actionView.text = (if (isGoldMode()) "to " else "by ") + record.targetNick
            MiYinGlide.with(holder.giftIconView).load(ImageLoader2.resizeUrl(record.giftPict, DisplayUtils.dp2px(holder.itemView.context,60f),DisplayUtils.dp2px(holder.itemView.context,60f)))
                .placeholder(R.drawable.ic_default_img)
                .into(holder.giftIconView)
            holder.giftNumView.text = "X" + record.giftNum
            holder.timeView.text = DateFormat.format("MM-dd HH:mm", record.recordTime)
            // In gold mode, a record with goldNum 30 reads "- 30金币"; otherwise, a diamondNum of 30
            // reads "+ 30钻石".
            holder.plusDiamondView.text = (if (isGoldMode()) "- ${record.goldNum}" else "+ ${record.diamondNum}") + if (isGoldMode()) "金币" else "钻石"
        } else if (holder is HeaderViewHolder) {
            val record = records[position]
            holder.titleView.text = DateFormat.format("yyyy-MM-dd", record.date)
        }
    }

    // Looks up the gift row's views once, when item_bill_gift is inflated.
    class GiftViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: ImageView = itemView.findViewById(R.id.iv_gift_sender)
        val actionView: TextView = itemView.findViewById(R.id.tv_action)
        val giftIconView: ImageView = itemView.findViewById(R.id.iv_gift_icon)
        val timeView: TextView = itemView.findViewById(R.id.tv_record_time)
        val plusDiamondView: TextView = itemView.findViewById(R.id.tv_plus_diamond)
        val giftNumView: TextView = itemView.findViewById(R.id.tv_gift_num)
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.tv_header_title)
    }

    override fun requestLoadMore() = R.layout.item_sticky_header

    companion object {
        /**
         * Must differ from LoadMoreAdapter.typeItem, or createItemViewHolder's when would always
         * take the item branch for headers.
         */
        private const val VIEW_TYPE_HEADER = 100 // header
        private const val MODE_DIAMOND = 1 // 钻石
        /**
         * Passed as mode; because MODE_DIAMOND is private, outside callers pick gold with modeGold
         * or keep the diamond default.
         */
        const val modeGold = 2 // 金币

        /** For the view model's pages, which come as read-only lists: the adapter gets a copy. */
        operator fun invoke(records: List<RecordItemVo>, loadMoreListener: () -> Unit = {},
                            pageSize: Int = BillRepository.pageSize, parent: RecyclerView, mode: Int = MODE_DIAMOND) =
                BillGiftAdapter(records.toMutableList(), loadMoreListener, pageSize, parent, mode)
    }

    /** Appends a page the view model gave as a read-only list. */
    @JvmName("addDataList")
    fun addData(newRecords: List<RecordItemVo>) = addData(newRecords.toMutableList())
}
