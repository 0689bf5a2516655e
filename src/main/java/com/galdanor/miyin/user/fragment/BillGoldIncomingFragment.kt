/*
 * Shows a bill list through BillRecordAdapter2 in a recycler view, paged from the activity-scoped
 * BillViewModel. onViewCreated observes getCostBills and starts loadIncomeBills(true). Every
 * emitted list goes to onRecordsChanged. The first non-empty list builds the adapter and
 * decorations; after that, lists append to the existing adapter, mark a failure or finish paging.
 * Further pages come from the adapter calling loadIncomeBills(), retry repeats the first load, and
 * onDestroyView unregisters the observer and forgets view-bound objects.
 */
package com.galdanor.miyin.user.fragment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.velrovo.utilscore.util.CollectionUtils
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

class BillGoldIncomingFragment : BaseFragment() {
    private var viewModel:BillViewModel? = null
    // Null means no page has been shown in this view yet; set only by showRecords and cleared in
    // onDestroyView.
    private var adapter:BillRecordAdapter2? = null
    // Kept so the decoration is added once per view rather than on every showRecords call.
    private var itemDecoration:CashItemDecoration? = null
    private var stickyDecoration:DecorationStickyHeader?=null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater!!.inflate(R.layout.common_recycler_view, container, false)
        initStatusView(rootView?.findViewById(com.galdanor.lib_common.R.id.recycler_view))
        return rootView
    }

    // The ViewModel comes from the activity, so its data is shared with the sibling bill
    // fragments. The observer stops with this fragment's view.
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProviders.of(activity,
            UserViewModelFactory(activity))
            .get(BillViewModel::class.java)
        viewModel!!.getCostBills().observe(this, Observer {
            onRecordsChanged(it)
        })
        hideStatus()
        // True is used for the first load and for retry; the adapter's page callback calls
        // loadIncomeBills() without it.
        viewModel!!.loadIncomeBills(true)
    }

    private fun onRecordsChanged(records: List<RecordItemVo>?) {
        // 1. 空或null就展示占位或异常
        // 2. 不空同时页是空就创建
        // 3. 不空同时有页就加入
        // 4. null并且有页的就是异常
        // 5. 空同时有页就是结束
        when {
            // Order matters: the adapter-null checks come first, so the first non-empty list
            // creates the adapter and an empty first result shows the empty state.
            !CollectionUtils.isEmpty(records) && adapter == null -> { // 2
                showContent()
                showRecords(records!!)
            }
            CollectionUtils.isEmpty(records) && adapter == null -> { // 1
                // The adapter stays null here, so a later non-empty emission still builds the list
                // instead of being appended.
                showEmpty()
            }
            !CollectionUtils.isEmpty(records) && adapter != null -> { // 3

                // Example: after a first page of 20 built the adapter, the next non-empty emission
                // lands here and goes to addData.
                adapter!!.addData(records!!)
            }
            records == null && adapter != null -> { // 4
                adapter!!.setLoadFailed()
            }
            // Null lists were taken by branch 4 when an adapter exists, so this branch sees only
            // an empty non-null list.
            records != null && records.size == 0 && adapter != null -> { // 5
                adapter!!.finishLoading()
            }
        }

    }

    private fun showRecords(records: List<RecordItemVo>) {
        // set layout manager
        recycler_view.layoutManager = LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false)

        // set adapter
        if(itemDecoration == null) {
            itemDecoration = CashItemDecoration()
            recycler_view.addItemDecoration(itemDecoration)
        }

        // The adapter receives the page size and a callback that asks the view model for the next
        // income page.
        adapter = BillRecordAdapter2(records, { viewModel!!.loadIncomeBills() }, BillRepository.pageSize, recycler_view)
        recycler_view.adapter = adapter

        if (stickyDecoration == null) {
            // The cast requires BillRecordAdapter2 to implement StickyHeader, and the decoration
            // keeps this first adapter.
            stickyDecoration = DecorationStickyHeader(adapter as DecorationStickyHeader.StickyHeader)
            recycler_view.addItemDecoration(stickyDecoration)
        }
    }

    override fun onRetry() {
        super.onRetry()
        viewModel!!.loadIncomeBills(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Needed because the observer's owner is the fragment, not its view; without removal a
        // recreated view would add a second observer.
        viewModel?.getCostBills()?.removeObservers(this)
        // Nulling the adapter makes the next non-empty emission after view recreation rebuild the
        // list in showRecords.
        adapter = null
        itemDecoration = null
        stickyDecoration = null
    }

    companion object Factory {
        private val TAG = BillGoldIncomingFragment::class.java.simpleName
        /**
         * Exposes the private simple class name kept in TAG.
         */
        fun getTag() = TAG

        fun newInstance(): BillGoldIncomingFragment {
            return BillGoldIncomingFragment()
        }
    }
}
