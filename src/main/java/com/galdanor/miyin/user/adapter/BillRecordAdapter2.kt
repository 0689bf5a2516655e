/*
 * Lists bill records under date header rows in a RecyclerView and tells a DecorationStickyHeader
 * which row is a header and which date to pin. Header and record rows share one records list and
 * are told apart by isHeader. Header rows map to their own view type and layout, and other
 * positions go to the LoadMoreAdapter base. Each new page passes through dropDuplicateHeader
 * before the base appends it. Record rows show the record's own optStr and showStr text, so their
 * wording comes from the data rather than from this adapter.
 */
package com.galdanor.miyin.user.adapter

import android.support.v7.widget.RecyclerView
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galdanor.lib_business.bill.vo.RecordItemVo
import com.galdanor.miyin.R
import com.galdanor.miyin.base.LoadMoreAdapter
import com.galdanor.miyin.user.widget.DecorationStickyHeader

class BillRecordAdapter2(
        private val records: MutableList<RecordItemVo>,
        loadMoreListener: () -> Unit,
        pageSize: Int,
        parent: RecyclerView
) : LoadMoreAdapter<RecordItemVo>(records, loadMoreListener, pageSize, parent), DecorationStickyHeader.StickyHeader {

    /**
     * Walks back from the child's position to the nearest header row and shows that row's date in
     * the sticky header; a child with no header above it leaves the text unchanged.
     */
    override fun fillStickyHeader(header: View, parent: RecyclerView, child: View) {
        val pos = parent.getChildAdapterPosition(child)
        // Guards against NO_POSITION (-1) and positions past the data before records is indexed.
        if (pos < 0 || pos >= records.size) {
            return
        }

        (pos downTo 0).firstOrNull { records[it].isHeader }?.also {
            val headerVo = records[it]
            header.findViewById<TextView>(R.id.tv_header_title)?.text = DateFormat.format("yyyy-MM-dd", headerVo.date)
        }
    }

    /**
     * Only an in-range position whose record is a header counts as a header view.
     */
    override fun isHeaderView(parent: RecyclerView, child: View): Boolean {
        val pos = parent.getChildAdapterPosition(child)
        if (pos < 0 || pos >= records.size) {
            return false
        }

        return records[pos].isHeader
    }

    /**
     * Before a page joins records, its first header is dropped when its date equals the date of
     * the last header already held. For example, records ending under header D followed by a page
     * [H(D), X, Y] become records plus [X, Y]. The incoming list is edited in place.
     */
    private fun dropDuplicateHeader(newRecords: MutableList<RecordItemVo>): MutableList<RecordItemVo> {
        // 处理可能的头部重复情况
        (records.size - 1 downTo 0)
                .firstOrNull { records[it].isHeader }
                ?.also {
                    val headerDate = records[it].date
                    (0 until newRecords.size)
                            .firstOrNull { newRecords[it].isHeader }
                            ?.also {
                                // Inside this inner block, it is the new page's index; the outer
                                // index has already been read into headerDate.
                                val newDate = newRecords[it]
                                if (newDate.date == headerDate) {
                                    // 已经有对应的头部，删除新数据中重复的头部
                                    newRecords.remove(newDate)
                                }
                            }
                }

        return newRecords
    }

    /**
     * All pages on the mutable path, including those copied by the read-only overload, are
     * de-duplicated here before the base adds them.
     */
    override fun addData(newRecords: MutableList<RecordItemVo>) {
        super.addData(dropDuplicateHeader(newRecords))
    }

    /**
     * Positions at or past records.size skip the isHeader check and take the base class's type.
     */
    override fun getItemViewType(i: Int): Int {
        return if (i < records.size && records[i].isHeader) {
            VIEW_TYPE_HEADER
        } else super.getItemViewType(i)
    }

    /**
     * Returns null for any view type other than the base item type and VIEW_TYPE_HEADER.
     */
    override fun createItemViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder? {
        when (i) {
            LoadMoreAdapter.typeItem -> return RecordViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_record, viewGroup, false))
            VIEW_TYPE_HEADER -> return HeaderViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_sticky_header, viewGroup, false))
        }

        return null
    }

    /**
     * Record rows show the time as month-day hour:minute, and header rows show the full
     * year-month-day of their date.
     */
    override fun bindItemViewHolder(holder: RecyclerView.ViewHolder?, i: Int) {
        if (holder is RecordViewHolder) {
            val record = records[i]
            holder.actionView.text = record.optStr
            holder.resultView.text = record.showStr
            holder.timeView.text = DateFormat.format("MM-dd HH:mm", record.recordTime)
        } else if (holder is HeaderViewHolder) {
            val record = records[i]
            holder.titleView.text = DateFormat.format("yyyy-MM-dd", record.date)
        }
    }

    /**
     * Looks up the record row's three text views once, when item_record is inflated.
     */
    class RecordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val actionView: TextView = itemView.findViewById(R.id.tv_record_action)
        val resultView: TextView = itemView.findViewById(R.id.tv_record_result)
        val timeView: TextView = itemView.findViewById(R.id.tv_record_time)
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.tv_header_title)
    }

    override fun requestLoadMore() = R.layout.item_sticky_header

    companion object {
        /**
         * Must not equal LoadMoreAdapter.typeItem, or header rows would be inflated as record
         * rows.
         */
        private const val VIEW_TYPE_HEADER = 100 // header

        /** For the view model's pages, which come as read-only lists: the adapter gets a copy. */
        operator fun invoke(records: List<RecordItemVo>, loadMoreListener: () -> Unit, pageSize: Int, parent: RecyclerView) =
                BillRecordAdapter2(records.toMutableList(), loadMoreListener, pageSize, parent)
    }

    /** Appends a page the view model gave as a read-only list. */
    @JvmName("addDataList")
    fun addData(newRecords: List<RecordItemVo>) = addData(newRecords.toMutableList())
}
