/*
 * Shows bill records as a paged list in which some entries are date headers and the rest are
 * record rows. The list given to the constructor is handed to the load-more base class. Headers
 * get their own view type and layout. The sticky header decoration asks this adapter which child
 * is a header, and fills the pinned header with the date of the nearest header at or above a given
 * child. Each page that is added is checked against the last existing header, so a day split
 * across two pages keeps a single header.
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

class BillRecordAdapter(
        billRedeemCashList: MutableList<RecordItemVo>,
        loadMoreListener: () -> Unit = {},
        pageSize: Int = BillRepository.pageSize,
        parent: RecyclerView,
        private val pageSize2: Int = DEFAULT_START_INDEX) : LoadMoreAdapter<RecordItemVo>(
        billRedeemCashList, loadMoreListener, pageSize, parent), DecorationStickyHeader.StickyHeader {

    companion object {
        private const val TYPE_ITEM = 2
        private const val TYPE_HEADER = 100
        private const val DEFAULT_START_INDEX = 1
    }

    // Refers to the constructor list, and every position lookup below reads from it.
    private val billRecords = billRedeemCashList

    override fun isHeaderView(parent: RecyclerView, view: View): Boolean {
        // Positions outside the list count as not headers, such as -1 for a view with no adapter
        // position or a position at or past the list size.
        return parent.getChildAdapterPosition(view)
                .let { it >= 0 && it < billRecords.size && billRecords[it].isHeader }
    }

    override fun fillStickyHeader(header: View, parent: RecyclerView, child: View) {
        val adapterPosition = parent.getChildAdapterPosition(child)
        if (adapterPosition in billRecords.indices) {
            // Walks upward from the child's position to the nearest header. For example, with
            // headers at 0 and 5, child 7 stops at 5 and shows that header's date.
            for (position in adapterPosition downTo 0) {
                if (billRecords[position].isHeader) {
                    val vo = billRecords[position]
                    header.findViewById<TextView?>(R.id.tv_header_title)
                            ?.text = DateFormat.format("yyyy-MM-dd", vo.date)
                    break
                }
            }
        }
    }

    /**
     * 去除相同的 顶部 数据
     * 取新数据中的第一个头部 与已有数据的最后一个头部对比日期 相同则删除
     */
    private fun removeHeaderIfExist(data: MutableList<RecordItemVo>): MutableList<RecordItemVo> {
        // Takes the first header in the new page. For example, if the existing last header is
        // dated D and the new page has a header dated D followed by rows, that header is removed
        // and the rows join the existing group. An empty list or a page with no header leaves the
        // data unchanged.
        val lastHeaderVo = billRecords.findLast { it.isHeader }
        lastHeaderVo?.also { lastVo ->
            val dataHeader = data.find { it.isHeader }
            dataHeader?.also { vo ->
                if (vo.date == lastVo.date) {
                    data.remove(vo)
                }
            }
        }

        return data
    }

    override fun addData(data: MutableList<RecordItemVo>) {
        super.addData(removeHeaderIfExist(data))
    }

    // 重写 LoadMoreAdapter 增加相应的 RecyclerView 类型
    override fun getItemViewType(position: Int): Int {
        // Positions at or past the list size, and all non-header records, take the base class
        // type.
        if (position < billRecords.size && billRecords[position].isHeader) {
            return TYPE_HEADER
        } else {
            return super.getItemViewType(position)
        }
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        // Ordinary records use the base class item type, and any type other than these two gets
        // null here.
        if (viewType == LoadMoreAdapter.typeItem) {
            return LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.item_bill_car, parent, false)
                    .let { CarViewHolder(it) }
        } else if (viewType == TYPE_HEADER) {
            return LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_sticky_header, parent, false)
                    .let { HeaderViewHolder(it) }
        }
        return null
    }

    override fun bindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        when (holder) {
            is CarViewHolder -> {
                // Header positions never reach this branch, because getItemViewType gives them the
                // header type and so a HeaderViewHolder.
                val vo = billRecords[position]
                // The picture is requested resized to 81 by 50 dp in pixels, with the default icon
                // shown while loading and on error.
                MiYinGlide.with(holder.icon)
                        .load(ImageLoader2.resizeUrl(vo.pict,
                                DisplayUtils.dp2px(holder.itemView.context, 81f),
                                DisplayUtils.dp2px(holder.itemView.context, 50f)))
                        .placeholder(R.drawable.ic_default_icon)
                        .error(R.drawable.ic_default_icon)
                        .into(holder.icon)
                holder.optText.text = vo.optStr
                // Rows show only the time of day; the date comes from the group header.
                holder.recordTimeText.text = DateFormat.format("HH:mm", vo.recordTime)
                holder.payText.text = vo.payStr
            }

            is HeaderViewHolder -> {
                val vo = billRecords[position]
                holder.titleText.text = DateFormat.format("yyyy-MM-dd", vo.date)
            }
        }
    }

    override fun requestLoadMore(): Int {
        return R.layout.item_sticky_header
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleText: TextView = itemView.findViewById(R.id.tv_header_title)
    }

    class CarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.iv_bill_car)
        val optText: TextView = itemView.findViewById(R.id.tv_bill_car_opt)
        val recordTimeText: TextView = itemView.findViewById(R.id.tv_bill_record)
        val payText: TextView = itemView.findViewById(R.id.tv_bill_result)
    }
}
