/*
 * Shows one bill list in a recycler view, filled page by page from a BillViewModel shared through
 * the activity. onViewCreated gets the view model, observes its gift-bill list and calls
 * loadOrderBills(true). Each emitted list then goes to onRecordsChanged. On the first non-empty
 * list it builds the adapter and decorations in showRecords; after that it hands each list to the
 * existing adapter. The adapter asks for further pages by calling loadOrderBills() itself, and
 * onRetry starts again with loadOrderBills(true).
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

class BillGiftIncomingFragment : BaseFragment() {
    // Taken from the activity's ViewModel store, so other fragments of the same activity receive
    // this same instance and its lists.
    private var viewModel:BillViewModel? = null
    // Null until the first non-empty list arrives; onRecordsChanged uses null versus non-null to
    // tell a first result from a later page.
    private var adapter:BillGiftAdapter? = null
    // Held so each view adds the decoration only once; showRecords checks for null before adding
    // it, and onDestroyView resets it for the next view.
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
        prepareLayout()

        viewModel = ViewModelProviders.of(activity,
            UserViewModelFactory(activity))
            .get(BillViewModel::class.java)
        // The observer's owner is the fragment, not its view, so it outlives onDestroyView;
        // clearing this fragment's observers first keeps a recreated view from adding a second one
        // that would run onRecordsChanged twice per emission.
        viewModel!!.getGiftBills().removeObservers(this)
        viewModel!!.getGiftBills().observe(this, Observer {
            onRecordsChanged(it)
        })
        hideStatus()
        // True is passed for this first load only; the callback that showRecords gives the adapter
        // calls the same method without it.
        viewModel!!.loadOrderBills(true) // 获取订单
    }

    private fun prepareLayout() {
    }

    private fun onRecordsChanged(records: List<RecordItemVo>?) {
        // 1. 空或null就展示占位或异常
        // 2. 不空同时页是空就创建
        // 3. 不空同时有页就加入
        // 4. null并且有页的就是异常
        // 5. 空同时有页就是结束
        when {
            // Only the first matching branch runs. For example, a first emission of 20 records
            // with no adapter takes this branch, a next emission of 20 is appended by branch 3,
            // and an empty list after that calls finishLoading.
            !CollectionUtils.isEmpty(records) && adapter == null -> { // 2
                // The adapter is built only once per view, from the first non-empty result. Later non-empty
                // results are appended to it.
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
            // A null list never gets here with an adapter present, because branch 4 above already
            // took it.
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

        // The adapter is given the view model callback, the repository page size and the recycler
        // view it is attached to.
        adapter = BillGiftAdapter(records, { viewModel!!.loadOrderBills() }, BillRepository.pageSize, recycler_view)
        recycler_view.adapter = adapter

        if (stickyDecoration == null) {
            // The cast requires the adapter to implement StickyHeader; the decoration keeps the
            // first adapter built for this view.
            stickyDecoration = DecorationStickyHeader(adapter as DecorationStickyHeader.StickyHeader)
            recycler_view.addItemDecoration(stickyDecoration)
        }
    }

    override fun onRetry() {
        super.onRetry()
        viewModel!!.loadOrderBills(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the adapter sends the first non-empty emission after a view is recreated
        // through showRecords. Without this, that emission would be appended to an adapter bound
        // to the destroyed RecyclerView.
        adapter = null
        itemDecoration = null
        stickyDecoration = null
    }

    companion object Factory {
        private val TAG = BillGiftIncomingFragment::class.java.simpleName

        fun newInstance(): BillGiftIncomingFragment {
            return BillGiftIncomingFragment()
        }
    }
}
