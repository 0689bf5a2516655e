/*
 * Shows withdrawal bill records in a paged list. onViewCreated registers an observer on the
 * activity-scoped BillViewModel's getWithdrawBills() and then requests the first page with
 * loadWithdrawBills(true). Every later result, whether a first page, a further page, a failure or
 * the end, arrives through that one observer. The adapter field doubles as the marker that the
 * first page has been bound, and the adapter asks for further pages through the callback given to
 * it in bindRecords.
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
import cn.velrovo.utilscore.util.CollectionUtils
import kotlinx.android.synthetic.main.common_recycler_view.*

class BillRedeemCashFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.common_recycler_view, container, false)
        // Hands recycler_view to the base class's status handling, which showContent, showEmpty
        // and hideStatus later in this class act on.
        initStatusView(view?.findViewById<View>(com.galdanor.lib_common.R.id.recycler_view))
        return view
    }

    private var viewModel: BillViewModel? = null
    private var adapter: BillRecordAdapter2? = null
    // Both decorations are kept in fields so that bindRecords adds each one to recycler_view only
    // once, even if it runs again.
    private var decoration: CashItemDecoration? = null
    private var stickyDecoration: DecorationStickyHeader? = null

    companion object {
        private val TAG = BillRedeemCashFragment::class.java.simpleName

        fun newInstance(): BillRedeemCashFragment {
            return BillRedeemCashFragment()
        }

        fun getTag(): String {
            return TAG
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = ViewModelProviders.of(activity, UserViewModelFactory(activity)).get(BillViewModel::class.java)

        // The adapter being null means the first page has not been bound yet. A first non-empty
        // page builds the adapter; an empty or null first result shows the empty state. Once
        // bound, a non-empty list is appended, null marks a failed page load, and an empty list
        // ends paging.
        viewModel!!.getWithdrawBills().observe(this, Observer<List<RecordItemVo>> { list ->
            when {
                // Branches are tested in order and only the first match runs, so while adapter is
                // null the first two branches decide the outcome.
                !CollectionUtils.isEmpty(list) && adapter == null -> {
                    showContent()
                    bindRecords(list!!)
                }
                CollectionUtils.isEmpty(list) && adapter == null -> showEmpty()
                !CollectionUtils.isEmpty(list) && adapter != null -> adapter!!.addData(list!!)
                list == null && adapter != null -> adapter!!.setLoadFailed()
                list != null && list.size == 0 && adapter != null -> adapter!!.finishLoading()
            }
        })

        // Clears any status view before the first request, so nothing is shown until the observer
        // chooses content or empty.
        hideStatus()
        viewModel!!.loadWithdrawBills(true)
    }

    private fun bindRecords(list: List<RecordItemVo>) {
        recycler_view.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        if (this.decoration == null) {
            decoration = CashItemDecoration()
            recycler_view.addItemDecoration(decoration)
        }

        // Later pages are requested through the lambda, which calls loadWithdrawBills() without
        // the true argument used for the first load here and in onRetry.
        this.adapter = BillRecordAdapter2(list, { viewModel!!.loadWithdrawBills() }, BillRepository.pageSize, recycler_view)

        recycler_view.adapter = adapter

        if (this.stickyDecoration == null) {
            // The cast requires BillRecordAdapter2 to implement StickyHeader; otherwise it throws
            // ClassCastException when the first page is bound.
            stickyDecoration = DecorationStickyHeader(adapter as DecorationStickyHeader.StickyHeader)
            recycler_view.addItemDecoration(stickyDecoration)
        }
    }

    override fun onRetry() {
        super.onRetry()
        viewModel!!.loadWithdrawBills(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
