/*
 * Shows the user's gold and diamond balances, member id and a list of diamond-to-gold offers, all
 * read from a PayViewModel scoped to the host activity, and lets the user redeem one offer.
 * Observers on the view model's LiveData fill the text views and list, and also write two shared
 * fields: the selected offer and the last known diamond balance. The redeem click reads both
 * fields before passing the offer's product id to the view model. The outcome arrives through a
 * separate result observer that shows a toast. The view model must be fetched before the observers
 * are attached, because they dereference it without a null check.
 */
package com.galdanor.miyin.user.fragment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.velrovo.utilscore.util.CollectionUtils
import cn.velrovo.utilscore.widget.ToastUtils
import com.baidu.mobstat.StatService
import com.galdanor.lib_business.pay.PayViewModel
import com.galdanor.lib_business.pay.vo.DiamondToGoldItem
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.lib_business.user.vo.User
import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.user.adapter.DiamondToGoldAdapter
import com.galdanor.miyin.user.widget.CashItemDecoration
import com.galdanor.miyin.user.getMemberId

class RedeemGoldFragment : BaseFragment() {

    companion object {
        private val TAG = "u"

        fun getTag(): String {
            return Companion.TAG
        }

        fun newInstance(): RedeemGoldFragment {
            return RedeemGoldFragment()
        }
    }

    private var payViewModel: PayViewModel? = null

    private var goldDecoration: CashItemDecoration? = null

    /**
     * Null until a non-empty offer list arrives, and a null selection makes a redeem tap do
     * nothing; afterwards it is set to the first offer or to the one the adapter reports.
     */
    private var selectedItem: DiamondToGoldItem? = null

    /**
     * Last diamond balance from the view model, stored as 0.0 when it is null, so an unknown
     * balance blocks every offer that costs diamonds.
     */
    private var diamondNum: Double = 0.0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_redeem_gold, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // view!! is safe to use here because onViewCreated runs after onCreateView returned the
        // inflated layout; the click handler touches payViewModel only when tapped, after it is
        // assigned below.
        bindRedeemClick()
        // Scoping to the activity makes this the same PayViewModel instance that the activity's
        // other fragments get, so their updates reach these observers.
        payViewModel = ViewModelProviders.of(this.activity, UserViewModelFactory(activity!!)).get(PayViewModel::class.java)
        observeViewModel()
    }

    private fun observeViewModel() {
        // These observers are bound to the fragment's lifecycle; the balance and user ones are also
        // removed when its view is destroyed (asking for the item list again would reload it).
        payViewModel!!.getDiamondToGoldItems().observe(this, object : Observer<List<DiamondToGoldItem>> {
            override fun onChanged(items: List<DiamondToGoldItem>?) {
                handleGoldItems(items)
            }

            private fun handleGoldItems(items: List<DiamondToGoldItem>?) {
                // A null or empty list leaves the current list and selection unchanged.
                if (!CollectionUtils.isEmpty(items)) {
                    renderGoldItems(items!!)
                }
            }

        })
        payViewModel!!.getGoldNum().observe(this, object : Observer<Long?> {
            override fun onChanged(goldNum: Long?) {
                showGoldNum(goldNum)
            }

            private fun showGoldNum(goldNum: Long?) {
                val goldNumTextView = view!!.findViewById<TextView>(R.id.tv_gold_num)
                // A null gold count is displayed as 0.
                goldNumTextView.text = getString(R.string.redeem_gold_num, goldNum?.toInt() ?: 0)
            }
        })
        payViewModel!!.getDiamondNum().observe(this, object : Observer<Double?> {

            override fun onChanged(diamondNum: Double?) {
                showDiamondNum(diamondNum)
            }

            private fun showDiamondNum(num: Double?) {
                // The stored value is what handleRedeemClick compares offer costs against.
                diamondNum = num ?: 0.0
                val diamondNumTextView = view!!.findViewById<TextView>(R.id.tv_diamond_num)
                diamondNumTextView.text = getString(R.string.redeem_diamond_num, diamondNum)
            }
        })
        payViewModel!!.getDiamondToGoldResult().observe(this, RedeemResultObserver)
        payViewModel!!.getUser().observe(this, object : Observer<User?> {
            override fun onChanged(user: User?) {
                showMiyinId(user)
            }

            private fun showMiyinId(user: User?) {
                val miyinIdTextView = view!!.findViewById<TextView>(R.id.tv_miyin_id)
                val memberId = user?.getMemberId() ?: ""
                miyinIdTextView.text = getString(R.string.miyin_id, memberId)
            }
        })
    }

    private fun bindRedeemClick() {
        val redeemView = view!!.findViewById<TextView>(R.id.tv_redeem_text)
        redeemView.setOnClickListener { handleRedeemClick(it) }
    }

    private fun handleRedeemClick(v: View) {
        // Redeems only when an offer is selected and its cost fits the balance; for example, with
        // a balance of 50.0, a 40-diamond offer logs a stats event with its gold and diamond
        // counts and then sends its prodId to selectPayType.
        if (v == view!!.findViewById<TextView>(R.id.tv_redeem_text) && selectedItem != null && selectedItem!!.diamondNum <= diamondNum) {
            val event: MutableMap<String, String> = HashMap<String, String>(2)
            event["gold"] = selectedItem?.goldNum?.toString() ?: "0"
            event.put("diamon", selectedItem?.diamondNum?.toString() ?: "0")
            StatService.onEvent(this.activity, "me_redeem_gold", "me_redeem_gold", 1, event)
            payViewModel!!.selectPayType(selectedItem!!.prodId)
        } else {
            // With the same balance of 50.0, a 60-diamond offer reaches this branch and shows the
            // not-enough-diamonds message; a null selection shows nothing.
            if (v == view!!.findViewById<TextView>(R.id.tv_redeem_text) && selectedItem != null && selectedItem!!.diamondNum > diamondNum) {
                showErrorRes(R.string.no_more_diamond)
            }
        }
    }

    private fun renderGoldItems(goldItems: List<DiamondToGoldItem>) {
        // Every new list delivery resets the selection to its first entry, replacing any earlier
        // pick.
        selectedItem = goldItems[0]
        // Added only once, because calling addItemDecoration on each reload would stack
        // decorations on the same RecyclerView.
        if (goldDecoration == null) {
            goldDecoration = CashItemDecoration()
            view!!.findViewById<RecyclerView>(R.id.rv_redeem_gold_list).addItemDecoration(goldDecoration!!)
        }
        val goldListView = view!!.findViewById<RecyclerView>(R.id.rv_redeem_gold_list)
        goldListView.layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false)

        // A fresh adapter is built for each list; its callback records the tapped offer and
        // enables the redeem button.
        val goldAdapter = DiamondToGoldAdapter(goldItems.toMutableList()) {
            selectedItem = it
            val redeemTextView = view!!.findViewById<TextView>(R.id.tv_redeem_text)
            redeemTextView.isEnabled = true
        }
        view!!.findViewById<RecyclerView>(R.id.rv_redeem_gold_list).adapter = goldAdapter
    }

    override fun onDestroyView() {
        // These three observers call view!!, so they are detached here, while the fragment they
        // were bound to can outlive its view.
        payViewModel?.getGoldNum()?.removeObservers(this)
        payViewModel?.getDiamondNum()?.removeObservers(this)
        payViewModel?.getUser()?.removeObservers(this)
        super.onDestroyView()
    }

    /**
     * A singleton with no reference to the fragment, so it can be reused across instances; it
     * shows a success toast, or the result's message, or fixed fallback text when the result or
     * its message is null.
     */
    object RedeemResultObserver : Observer<ServiceResult<Any>> {
        override fun onChanged(result: ServiceResult<Any>?) {
            onResult(result)
        }

        private fun onResult(result: ServiceResult<Any>?) {
            if (result != null && result.isSuccess) {
                ToastUtils.showSuccess("兑换金币成功！")
            } else {
                val msg = result?.message ?: "未知错误！"
                ToastUtils.showError(msg)
            }
        }

    }

}
