/*
 * Shows a bill list in gold mode in a recycler view, fed by the activity-scoped BillViewModel.
 * onViewCreated observes the view model's order-bill list and calls loadCostBills(true).
 * onRecordsChanged routes each emitted list: it builds the adapter once in showRecords, or
 * extends, finishes or fails the existing one. The adapter requests later pages through
 * loadCostBills(), and onRetry reloads with true. onDestroyView removes the observer and drops
 * view-bound objects, so a recreated view starts without an adapter.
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
import com.galdanor.miyin.user.adapter.BillGiftAdapter
import com.galdanor.miyin.user.widget.CashItemDecoration
import com.galdanor.miyin.user.widget.DecorationStickyHeader
import kotlinx.android.synthetic.main.common_recycler_view.*

class BillGiftOutgoingFragment : BaseFragment() {
    private var viewModel:BillViewModel? = null
    // Null until the first non-empty list; this decides whether an emission creates the list or
    // continues it.
    private var adapter:BillGiftAdapter? = null
    // Added to the recycler view once per view, guarded by the null check in showRecords and reset
    // in onDestroyView.
    private var itemDecoration:CashItemDecoration? = null
    private var stickyDecoration:DecorationStickyHeader?=null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater!!.inflate(R.layout.common_recycler_view, container, false)
        initStatusView(rootView?.findViewById(com.galdanor.lib_common.R.id.recycler_view))
        return rootView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProviders.of(activity,
            UserViewModelFactory(activity))
            .get(BillViewModel::class.java)
        // The observer is owned by the fragment and would survive into the next view, so
        // onDestroyView removes it; each view therefore registers one.
        viewModel!!.getOrderBills().observe(this, Observer {
            onRecordsChanged(it)
        })
        hideStatus()
        // The true flag marks this first load; the adapter's page callback calls loadCostBills
        // without it.
        viewModel!!.loadCostBills(true) // 获取消耗
    }

    private fun onRecordsChanged(records: List<RecordItemVo>?) {
        // 1. 空或null就展示占位或异常
        // 2. 不空同时页是空就创建
        // 3. 不空同时有页就加入
        // 4. null并且有页的就是异常
        // 5. 空同时有页就是结束
        when {
            // Example: emissions of 20, 20 and then an empty list build the adapter, append the
            // second page and call finishLoading. An empty first emission shows the empty state
            // and leaves adapter null, so a later non-empty list still builds it.
            !CollectionUtils.isEmpty(records) && adapter == null -> { // 2
                showContent()
                showRecords(records!!)
            }
            CollectionUtils.isEmpty(records) && adapter == null -> { // 1
                showEmpty()
            }
            !CollectionUtils.isEmpty(records) && adapter != null -> { // 3

                adapter!!.addData(records!!)
            }
            records == null && adapter != null -> { // 4
                adapter!!.setLoadFailed()
            }
            // Null with an adapter was already handled by branch 4, so only a non-null empty list
            // reaches this check.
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

        // Unlike the other bill fragments, this one passes modeGold to the adapter.
        adapter = BillGiftAdapter(records, { viewModel!!.loadCostBills() }, BillRepository.pageSize, recycler_view, BillGiftAdapter.modeGold)
        recycler_view.adapter = adapter

        if (stickyDecoration == null) {
            // The cast requires the adapter to implement StickyHeader; the decoration is bound to
            // the first adapter built for this view.
            stickyDecoration = DecorationStickyHeader(adapter as DecorationStickyHeader.StickyHeader)
            recycler_view.addItemDecoration(stickyDecoration)
        }
    }

    override fun onRetry() {
        super.onRetry()
        viewModel!!.loadCostBills(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The ?. calls skip removal when onViewCreated never set viewModel.
        viewModel?.getOrderBills()?.removeObservers(this)
        adapter = null
        itemDecoration = null
        stickyDecoration = null
    }

    companion object Factory {
        private val TAG = BillGiftOutgoingFragment::class.java.simpleName

        fun newInstance(): BillGiftOutgoingFragment {
            return BillGiftOutgoingFragment()
        }
    }
}
