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

/**
 * The base gets no data, listener or page size, only the parent: this adapter just renders rows
 * and has no paging of its own.
 */
class SimpleRecordAdapter private constructor(parent: RecyclerView, items: MutableList<RecordItemVo>) : LoadMoreAdapter<RecordItemVo>(items, {}, 0, parent) {
    protected constructor(parent: RecyclerView) : this(parent, mutableListOf())

    /**
     * The same list instance that is handed to the base adapter.
     */
    private var records: List<RecordItemVo> = items

    /**
     * There is a single row layout, so the view type is ignored.
     */
    override fun createItemViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder? {
        return SimpleRecordViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_record, viewGroup, false))
    }

    override fun bindItemViewHolder(holder: RecyclerView.ViewHolder?, i: Int) {
        if (holder is SimpleRecordViewHolder) {
            val record = records[i]
            holder.actionView.text = record.optStr
            holder.resultView.text = record.showStr
            holder.timeView.text = DateFormat.format("MM-dd HH:mm", record.recordTime)
        }
    }

    class SimpleRecordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val actionView: TextView = itemView.findViewById(R.id.tv_record_action)
        val resultView: TextView = itemView.findViewById(R.id.tv_record_result)
        val timeView: TextView = itemView.findViewById(R.id.tv_record_time)
    }
}
