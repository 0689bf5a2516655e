/*
 * Shows the car bill records in one list. onViewCreated observes the bill result of a
 * BillViewModel shared at activity level and asks for page 1 by posting a BillBody, and every
 * result arrives in onPage. The first non-empty page builds the adapter and its decorations, later
 * pages are appended, and an empty later page ends loading. The adapter's load-more callback posts
 * the page after pageNo, and only a successful result updates pageNo.
 */
package com.galdanor.miyin.user.fragment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galdanor.lib_business.bill.BillViewModel
import com.galdanor.lib_business.bill.repository.BillRepository
import com.galdanor.lib_business.bill.vo.BillBody
import com.galdanor.lib_business.bill.vo.RecordItemVo
import com.galdanor.lib_business.bill.vo.RecordsWrapper
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_business.vo.Status
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.user.adapter.BillRecordAdapter
import com.galdanor.miyin.user.widget.CashItemDecoration
import com.galdanor.miyin.user.widget.DecorationStickyHeader
import kotlinx.android.synthetic.main.common_recycler_view.*
import java.util.Date

/**
 * Car records of the bill screen (car/record/get): purchases and renewals grouped by day under
 * pinned date headers, loaded page by page as the list scrolls.
 */
class CarBillFragment : BaseFragment() {

    private var viewModel: BillViewModel? = null
    private var adapter: BillRecordAdapter? = null
    /**
     * Page of the last successful result; a failed load leaves it unchanged, so the next load-more
     * asks for the same page again.
     */
    private var pageNo = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.common_recycler_view, container, false)
        initStatusView(rootView.findViewById(R.id.recycler_view))
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so the view model and its last result outlive this fragment's
        // view.
        viewModel = ViewModelProviders.of(activity!!, UserViewModelFactory(activity!!)).get(BillViewModel::class.java)
        // A recreated view starts with no adapter, so its first page builds a new one for the new
        // list.
        adapter = null
        // Clears observers left by an earlier view before adding one, so each result is handled
        // only once.
        viewModel!!.getBillResult().removeObservers(this)
        viewModel!!.getBillResult().observe(this, Observer { onPage(it) })
        showLoading()
        load(1)
    }

    private fun load(page: Int) {
        // The request carries the current time in milliseconds, the page number and the
        // repository's page size.
        viewModel!!.setBillBody(BillBody(Date().time, page, BillRepository.pageSize))
    }

    private fun onPage(resource: Resource<RecordsWrapper>?) {
        when (resource?.status) {
            Status.SUCCESS -> {
                // A result without a page number counts as page 1.
                pageNo = resource.page ?: 1
                val records = toRecordItems(resource.data)
                val current = adapter
                when {
                    // With no adapter yet, an empty page shows the empty view and a non-empty one
                    // builds the list. Once the adapter exists, an empty page tells it loading is
                    // over, and any other page adds rows.
                    current == null && records.isEmpty() -> showEmpty()
                    current == null -> showRecords(records)
                    records.isEmpty() -> current.finishLoading()
                    else -> current.addData(records)
                }
            }
            Status.FAILED -> {
                // Before any rows exist, a failure takes over the whole screen; after that, it is
                // only marked on the adapter.
                if (adapter == null) showNoNetwork() else adapter!!.setLoadFailed()
            }
            else -> {
            }
        }
    }

    private fun showRecords(records: MutableList<RecordItemVo>) {
        showContent()
        recycler_view.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // Both decorations are added only here, which runs once per adapter; the sticky header
        // needs the adapter, so it is added after the adapter is built.
        recycler_view.addItemDecoration(CashItemDecoration())
        val recordAdapter = BillRecordAdapter(records, { load(pageNo + 1) }, BillRepository.pageSize, recycler_view)
        adapter = recordAdapter
        recycler_view.adapter = recordAdapter
        recycler_view.addItemDecoration(DecorationStickyHeader(recordAdapter))
    }

    /** The day groups of a page as rows: each day's header row, then its records. */
    private fun toRecordItems(wrapper: RecordsWrapper?): MutableList<RecordItemVo> {
        val items = mutableListOf<RecordItemVo>()
        // A null wrapper or bill list gives no rows. For example, a page with one day of two
        // records and another day of one record becomes five rows: header, two records, header,
        // one record.
        wrapper?.bills?.forEach { dayGroups ->
            dayGroups.forEach { (date, records) ->
                items.add(RecordItemVo(date.toLong(), isHeader = true))
                items.addAll(records)
            }
        }
        return items
    }

    override fun onRetry() {
        super.onRetry()
        showLoading()
        // A retry starts again from page 1.
        load(1)
    }

    companion object {
        val tag: String = CarBillFragment::class.java.simpleName

        fun newInstance(): CarBillFragment = CarBillFragment()
    }
}
