/*
 * Loads the exchange bill records page by page and shows them in one list with dividers and a
 * pinned date header. The first page is requested when the view is created and again on retry.
 * onRecords turns each page the view model posts into one of three outcomes: a status view, the
 * first build of the list, or an append to the adapter. The adapter asks for later pages through
 * its callback. Whether the adapter field is set tells a first page from a later one.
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
import com.galdanor.lib_business.bill.vo.RecordItemVo
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.user.adapter.BillRecordAdapter2
import com.galdanor.miyin.user.widget.CashItemDecoration
import com.galdanor.miyin.user.widget.DecorationStickyHeader
import kotlinx.android.synthetic.main.common_recycler_view.*

/**
 * Exchange records of the bill screen (its first page when opened for the redeem type, from the
 * redeem centre's "record" link): the bill records of type 5 (/billrecord/get), the one record
 * type no other bill page shows, grouped by day under pinned date headers.
 */
class RedeemFragment : BaseFragment() {

    private var viewModel: BillViewModel? = null
    private var adapter: BillRecordAdapter2? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.common_recycler_view, container, false)
        initStatusView(rootView.findViewById(R.id.recycler_view))
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so this BillViewModel and its records are shared with other
        // fragments of the same activity.
        viewModel = ViewModelProviders.of(activity!!, UserViewModelFactory(activity!!)).get(BillViewModel::class.java)
        // getIncomeBills() is the LiveData that loadGiftBills() (type 5) fills.
        viewModel!!.getIncomeBills().observe(this, Observer { onRecords(it) })
        showLoading()
        viewModel!!.loadGiftBills(true)
    }

    // Null means the load failed, and an empty list means there are no more records. An empty
    // first page shows the empty state, while an empty later page only ends the adapter's loading.
    // A failure with no list yet shows the no-network state, and a failure after that is reported
    // to the adapter.
    private fun onRecords(records: List<RecordItemVo>?) {
        val current = adapter
        when {
            records == null -> if (current == null) showNoNetwork() else current.setLoadFailed()
            current == null && records.isEmpty() -> showEmpty()
            current == null -> showRecords(records.toMutableList())
            records.isEmpty() -> current.finishLoading()
            else -> current.addData(records.toMutableList())
        }
    }

    // Only reached while adapter is null, so the list's layout manager and decorations are set up
    // once.
    private fun showRecords(records: MutableList<RecordItemVo>) {
        showContent()
        recycler_view.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recycler_view.addItemDecoration(CashItemDecoration())
        val recordAdapter = BillRecordAdapter2(records, { viewModel!!.loadGiftBills() }, BillRepository.pageSize, recycler_view)
        adapter = recordAdapter
        recycler_view.adapter = recordAdapter
        recycler_view.addItemDecoration(DecorationStickyHeader(recordAdapter))
    }

    override fun onRetry() {
        super.onRetry()
        showLoading()
        viewModel!!.loadGiftBills(true)
    }

    companion object {
        val tag: String = RedeemFragment::class.java.simpleName

        fun newInstance(): RedeemFragment = RedeemFragment()
    }
}
