/*
 * Shows the user list produced by NimViewModel.loadFriendInfos in a pull-to-refresh list, and lets
 * the user remove an entry from the blacklist after confirming in a dialog. onCreate gets the view
 * model, onCreateView inflates the shared refresh/recycler layout and registers its status view,
 * and onViewCreated wires up the adapter, the refresh gesture and the item-click flow before the
 * first load. Every reload goes through observeBlacklist, whether it comes from the first load, a
 * pull, onRetry or a successful removal. That method sets both the adapter rows and the content,
 * empty or no-network state.
 */
package com.galdanor.miyin.others.fragment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galdanor.lib_business.im.ui.NimViewModel
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_business.vo.Status
import com.galdanor.miyin.R
import com.galdanor.miyin.base.MiYinGlide
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.base.ui.dialog.ConfirmDialog
import com.galdanor.miyin.others.adapter.UserListAdapter
import com.galdanor.miyin.room.listener.ResultCallback
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import kotlinx.android.synthetic.main.common_smart_refresh_recycler_view.*

class BlacklistFragment : BaseFragment() {

    // View models
    private var viewModel: NimViewModel? = null

    // Set in onViewCreated and shared by observeBlacklist and the click callback; it is null until
    // the view exists, hence the safe calls.
    private var adapter: UserListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same view model instance survives configuration changes;
        // the factory is built from the host activity.
        viewModel = ViewModelProviders.of(this@BlacklistFragment, UserViewModelFactory(activity))[NimViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        val view = inflater?.inflate(R.layout.common_smart_refresh_recycler_view, container, false)
        // If the inflater is null the view is null too, and null is passed on to initStatusView.
        initStatusView(view?.findViewById<View>(R.id.multiple_stateview))

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recycler_view.layoutManager = LinearLayoutManager(activity)

        adapter = UserListAdapter(MiYinGlide.with(this@BlacklistFragment))

        recycler_view.adapter = adapter

        // A pull simply repeats the full load; there is no paging.
        swipe_refresh.setOnRefreshListener(OnRefreshListener {
            observeBlacklist()
        })

        // The whole list arrives in one load, so load-more is switched off.
        swipe_refresh.setEnableLoadMore(false)

        // Clears any status overlay so that the first result of observeBlacklist decides which
        // state is shown.
        hideStatus()

        observeBlacklist()

        // info is the tapped row's user; nothing is removed until the dialog is confirmed.
        adapter?.setOnItemClickListener(object : ResultCallback<NimUserInfo>{
            override fun onResult(info: NimUserInfo?) {
                ConfirmDialog.newInstance(getString(R.string.remove_to_black_notice)).apply {
                    setOnConfirmListener(object : ConfirmDialog.OnConfirmListener{
                        override fun onConfirm() {
                            // The account string is converted to Long; a null account sends null
                            // to removeFromBlackList.
                            viewModel?.removeFromBlackList(info?.account?.toLong())?.observe(this@BlacklistFragment, Observer { res ->
                                when(res?.status){
                                    Status.SUCCESS -> {
                                        showSuccessRes(R.string.remove_black_success)
                                        // Reloads after success so the removed user drops out of
                                        // the list.
                                        observeBlacklist()
                                    }

                                    Status.FAILED -> {
                                        showToastRes(R.string.remove_black_fail)
                                    }

                                    else -> {
                                    }
                                }
                            })
                            // The dialog closes as soon as the request starts; the observer is
                            // bound to the fragment, not the dialog, so the result still arrives.
                            dismissAllowingStateLoss()
                        }
                    })
                    // Using the child fragment manager ties the dialog to this fragment rather
                    // than the activity.
                    show(this@BlacklistFragment.childFragmentManager, ConfirmDialog.getDialogTag())
                }
            }
        })
    }

    // Takes the same path as the first load: clear the status, then reload.
    override fun onRetry() {
        super.onRetry()
        hideStatus()
        observeBlacklist()
    }


    // Observes with this fragment as lifecycle owner and ignores LOADING. The refresh indicator is
    // stopped on both SUCCESS and FAILED, so a pull never stays spinning.
    private fun observeBlacklist(){
        viewModel?.loadFriendInfos()?.observe(this@BlacklistFragment, Observer<Resource<List<NimUserInfo>>> { res ->
            when(res?.status){
                Status.SUCCESS ->{
                    swipe_refresh.finishRefresh()
                    // A null list and an empty list take the same branch; the rows shown go too.
                    if (res.data != null && res.data?.isNotEmpty()!!) {
                        showContent()
                        adapter?.setData(res.data)
                    }else{
                        adapter?.setData(emptyList())
                        showEmpty()
                    }
                }

                Status.FAILED ->{
                    swipe_refresh.finishRefresh()
                    // On failure the adapter is left untouched, so earlier rows stay behind the
                    // no-network state.
                    showNoNetwork()
                }

                else -> {
                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val TAG = "b"

        fun getTag(): String = TAG

        fun newInstance(): BlacklistFragment = BlacklistFragment()
    }
}
