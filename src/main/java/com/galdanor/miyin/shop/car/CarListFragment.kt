/*
 * Base for car shop list screens: subclasses supply the adapter and the page loader, while this
 * class wires up a paged, pull-to-refresh recycler list, its click handlers, and the buy and use
 * flow. Tapping a car opens a detail dialog. A purchase first checks the cached wallet balance,
 * then calls CarViewModel.buyCar. The buy result LiveData shows a prompt that can call useCar, and
 * both results are posted to the activity-scoped UpdateFragmentViewModel. The buying flag is
 * written on each buy click and read only when a buy result arrives, so the success text follows
 * the most recent buy click.
 */
package com.galdanor.miyin.shop.car

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.baidu.mobstat.StatService
import com.galdanor.lib_business.car.ui.CarViewModel
import com.galdanor.lib_business.car.vo.CarVo
import com.galdanor.lib_business.source.UpdateFragmentViewModel
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.vo.Status
import com.galdanor.miyin.R
import com.galdanor.miyin.base.Router
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.base.ui.BaseRecyclerAdapter
import com.galdanor.miyin.base.ui.decoration.DividerItemDecoration
import com.galdanor.miyin.base.ui.dialog.ConfirmDialog
import com.galdanor.miyin.shop.adapter.CarAdapter
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import kotlinx.android.synthetic.main.common_smart_refresh_recycler_view.*

abstract class CarListFragment : BaseFragment() {

    // Created in onCreate so it exists before onViewCreated attaches observers to its LiveData.
    protected lateinit var carViewModel: CarViewModel
    // Activity-scoped, so the values set after a buy or use are visible to other fragments that
    // share this activity.
    protected lateinit var updateFragmentViewModel: UpdateFragmentViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        carViewModel = getViewModel(CarViewModel::class.java)
        updateFragmentViewModel = getActivityViewModel(UpdateFragmentViewModel::class.java)
    }

    // Inflates the shared refresh-and-recycler layout and passes its loading_layout to
    // initStatusView; because of the safe calls, a null inflater returns a null view.
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.common_smart_refresh_recycler_view, container, false).apply {
            initStatusView(this?.findViewById(R.id.loading_layout))
        }
    }

    // Page number handed to loadPage; refresh and retry reset it to 1, while load-more passes its
    // current value unchanged, so moving to a later page depends on whoever assigns it.
    protected var page: Int = 1
    protected lateinit var carAdapter: CarAdapter

    // Returns nothing, so implementations must fetch the page and fill carAdapter themselves.
    abstract fun loadPage(page: Int)
    // Called on every view creation, after the layout manager and divider are set and before any
    // listener touches carAdapter.
    abstract fun createAdapter(): CarAdapter

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recycler_view.layoutManager = LinearLayoutManager(activity)
        recycler_view.addItemDecoration(DividerItemDecoration())

        // Must come before the listener setup below, because carAdapter is lateinit and reading it
        // earlier would throw.
        carAdapter = createAdapter()

        recycler_view.adapter = carAdapter
        carAdapter.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener<CarVo> {
            override fun onItemClick(vo: CarVo?, pos: Int) {
                // Logs a detail-view event with the car name, price and id, falling back to empty
                // text or "0" for a null car or field, then opens the detail dialog.
                val map = HashMap<String, String>(3)
                map["name"] = vo?.name ?: ""
                map["gold"] = vo?.price?.toString() ?: ""
                map[""] = vo?.carId?.toString() ?: "0"
                StatService.onEvent(activity, "car_detail", "car_detail", 1, map)
                showCarDialog(vo)
            }
        })
        carAdapter.setListener(object : CarAdapter.CarClickListener {
            override fun onTryClick(vo: CarVo?, pos: Int, buy: Boolean) {
                // Routed through selectCar so subclasses can change what trying a car does; pos
                // and buy are ignored here.
                selectCar(vo)
            }

            override fun onBuyClick(vo: CarVo?, pos: Int, buy: Boolean) {
                val map = HashMap<String, String>(4)
                map["name"] = vo?.name ?: ""
                map["gold"] = vo?.price?.toString() ?: ""
                map[""] = vo?.carId?.toString() ?: "0"
                // "true" only when using equals 1 and status is STATUS_USER_CAN_USE; a null vo
                // gives "false".
                map["isRenew"] = if (vo?.using == 1.toByte() && vo?.status == CarVo.STATUS_USER_CAN_USE) "true" else "false"
                StatService.onEvent(activity, "", "", 1, map)

                // Saved before any dialog opens because observeBuyResult reads it later to choose
                // between buy and renew success text.
                buying = buy
                // A first purchase asks for confirmation; a renewal goes straight to tryPurchase.
                if (buy) {
                    val shopping_notice = getString(R.string.are_you_buy_this_car, vo?.name)

                    val confirmDialog = ConfirmDialog.newInstance(shopping_notice)
                    confirmDialog.setOnConfirmListener(object : ConfirmDialog.OnConfirmListener {
                        override fun onConfirm() {
                            tryPurchase(vo)
                            confirmDialog.dismissAllowingStateLoss()
                        }
                    })
                    confirmDialog.show(childFragmentManager, ConfirmDialog.getDialogTag())
                } else {
                    tryPurchase(vo)
                }
            }
        })
        swipe_refresh.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout?) {
                page = 1
                loadPage(page)
            }
        })
        // load-more listener
        swipe_refresh.setOnLoadMoreListener(object : com.scwang.smartrefresh.layout.listener.OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout?) {
                // Reloads using the current page value without changing it.
                loadPage(page)
            }
        })

        // Both observers are owned by the fragment and removed in onDestroyView, so each new view
        // registers a fresh pair.
        observeBuyResult()
        observeUseResult()

        hideStatus()
        loadPage(page)
    }

    // The default logs an event only when the car is not already in use, then shows the detail
    // dialog either way.
    open fun selectCar(vo: CarVo?) {
        val map = HashMap<String, String>(3)
        if (vo?.using != 1.toByte()) {
            map["name"] = vo?.name ?: ""
            map["gold"] = vo?.price?.toString() ?: ""
            map[""] = vo?.carId?.toString() ?: "0"
            StatService.onEvent(activity, "", "", 1, map)
        }
        showCarDialog(vo)
    }

    override fun onRetry() {
        super.onRetry()

        // Error recovery restarts from the first page, as pull-to-refresh does.
        page = 1
        hideStatus()
        loadPage(page)
    }

    // A null car is ignored. Buying from the dialog leaves buying unchanged, so the success text
    // follows the last list buy click, which is false before any click.
    private fun showCarDialog(vo: CarVo?) {
        if (vo == null) return
        val detailDialog = CarDetailDialog.newInstance(vo)
        detailDialog.setListener(object : CarDetailDialog.OnCarBuyListener {
            override fun onBuy(carVo: CarVo) {
                tryPurchase(carVo)
            }
        })
        detailDialog.show(childFragmentManager, CarDetailDialog.TAG)
    }

    // true for a first purchase, false for a renewal
    private var buying = false

    // Example: a usable car with renewPrice 500, expireDate 0 and a wallet of 300 opens the top-up
    // dialog. A car with another status, price 200 and a wallet of 300 passes both checks and
    // calls buyCar. A missing wallet counts as 0 gold.
    private fun tryPurchase(vo: CarVo?) {
        if (vo == null) {
            return
        }
        if (vo.renewPrice > (UserInfoCache.instance.walletInfo?.goldNum ?: 0L) && vo.expireDate >= 0 && vo.status == CarVo.STATUS_USER_CAN_USE) {
            showTopUpDialog()
            return
        }

        if (vo.status != CarVo.STATUS_USER_CAN_USE && vo.price > (UserInfoCache.instance.walletInfo?.goldNum ?: 0L)) {
            showTopUpDialog()
            return
        }

        carViewModel.buyCar(vo.carId)
    }

    private fun observeUseResult() {
        // LOADING shows a non-dismissible loading dialog. SUCCESS dismisses it, shows a toast and
        // posts the result data. FAILED with code 0 shows the generic failure text; any other code
        // shows the error's message.
        carViewModel.useResultLiveData.observe(this, Observer { carResource ->
            when (carResource?.status) {
                Status.LOADING -> cn.velrovo.utilscore.widget.LoadingDialogBuilder.showLoading(activity).setDismissible(false).setMessage(getString(R.string.requesting)).show()
                Status.SUCCESS -> {
                    cn.velrovo.utilscore.widget.LoadingDialogBuilder.showLoading(activity).dismiss()
                    showSuccessRes(R.string.user_car_success)
                    // setValue requires the main thread, which holds because LiveData delivers to
                    // observers on the main thread.
                    updateFragmentViewModel.updateLiveData.setValue(carResource.data)
                }
                Status.FAILED -> {
                    cn.velrovo.utilscore.widget.LoadingDialogBuilder.showLoading(activity).dismiss()
                    if (carResource?.throwable?.code == 0) {
                        showToastRes(R.string.user_car_fail)
                    } else {
                        showLongToast(carResource?.throwable?.message)
                    }
                }
                else -> {}
            }
        })
    }

    private fun observeBuyResult() {
        carViewModel.buyResultLiveData.observe(this, Observer { carResource ->
            when (carResource?.status) {
                Status.LOADING -> cn.velrovo.utilscore.widget.LoadingDialogBuilder.showLoading(activity).setDismissible(false).setMessage(getString(R.string.requesting)).show()
                Status.SUCCESS -> {
                    cn.velrovo.utilscore.widget.LoadingDialogBuilder.showLoading(activity).dismiss()
                    // Only the carId is posted here, whereas the use observer posts
                    // carResource.data itself, so updateLiveData receives both kinds of value.
                    updateFragmentViewModel.updateLiveData.setValue(carResource.data?.carId)

                    //购买成功后提示立即佩戴
                    val shoppingSuccessNotice = getString(if (buying) R.string.buy_car_success_and_use_notice else R.string.renew_car_success_and_use_notice)

                    val confirmDialog = ConfirmDialog.newInstance(shoppingSuccessNotice)
                    confirmDialog.setOnConfirmListener(object : ConfirmDialog.OnConfirmListener {
                        override fun onConfirm() {
                            cn.velrovo.utilscore.log.LogUtils.log("" + carResource?.data)
                            // useCar is called only for a non-null, non-zero carId; otherwise the
                            // use-failure toast appears and no request is made.
                            if (carResource?.data?.carId != null && carResource?.data?.carId != 0)
                                carViewModel.useCar(carResource?.data?.carId!!)
                            else
                                showToastRes(R.string.user_car_fail)
                            confirmDialog.dismissAllowingStateLoss()
                        }
                    })
                    confirmDialog.show(childFragmentManager, ConfirmDialog.getDialogTag())
                }
                Status.FAILED -> {
                    cn.velrovo.utilscore.widget.LoadingDialogBuilder.showLoading(activity).dismiss()
                    // 2103: not enough gold, 6202: car is no longer on sale
                    if (carResource?.throwable?.code == 2103) {
                        showTopUpDialog()
                    } else if (carResource?.throwable?.code == 6202) {
                        val shoppingNotice = getString(R.string.car_out_of_sell_notice)

                        val confirmDialog = ConfirmDialog.newInstance(shoppingNotice, false)
                        confirmDialog.setOnConfirmListener(object : ConfirmDialog.OnConfirmListener {
                            override fun onConfirm() {
                                confirmDialog.dismissAllowingStateLoss()
                            }
                        })
                        confirmDialog.show(childFragmentManager, ConfirmDialog.getDialogTag())
                    } else if (carResource?.throwable?.code == 0) {
                        showToastRes(R.string.buy_fail)
                    } else {
                        showLongToast(carResource?.throwable?.message)
                    }
                }
                else -> {}
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment outlives its view, and each onViewCreated adds new Observer objects;
        // without this removal, every result after a view rebuild would show its dialogs twice.
        carViewModel.buyResultLiveData.removeObservers(this)
        carViewModel.useResultLiveData.removeObservers(this)
    }

    // Confirming opens the account screen through Router and closes the dialog. It is shared by
    // tryPurchase's balance checks and the 2103 buy failure.
    private fun showTopUpDialog() {
        val noBalanceNotice = getString(R.string.no_balance_notice)

        val confirmDialog = ConfirmDialog.newInstance(noBalanceNotice)
        confirmDialog.setOnConfirmListener(object : ConfirmDialog.OnConfirmListener {
            override fun onConfirm() {
                Router.openAccount(activity)
                confirmDialog.dismissAllowingStateLoss()
            }
        })
        confirmDialog.show(childFragmentManager, ConfirmDialog.getDialogTag())
    }

}
