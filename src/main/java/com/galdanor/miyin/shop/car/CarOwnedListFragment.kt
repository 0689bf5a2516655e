/*
 * Lists the cars the current user owns, fetched in one request, so paging is turned off and the
 * page argument is ignored. Results come through carsLiveData into handleResource, which shows the
 * empty, content or no-network state, and any emission of updateLiveData reloads the list. Tapping
 * a usable owned car that is not in use asks for confirmation before useCar; other taps go to
 * CarListFragment. Both observers are removed in onDestroyView.
 */
package com.galdanor.miyin.shop.car

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.view.View
import cn.velrovo.utilscore.util.CollectionUtils
import com.baidu.mobstat.StatService
import com.galdanor.lib_business.car.vo.CarVo
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_business.vo.Status
import com.galdanor.miyin.R
import com.galdanor.miyin.base.MiYinGlide
import com.galdanor.miyin.base.ui.dialog.ConfirmDialog
import com.galdanor.miyin.shop.adapter.CarAdapter
import kotlinx.android.synthetic.main.fragment_car_list.*

class CarOwnedListFragment : CarListFragment() {
    override fun loadPage(page: Int) {
        // The page argument is unused: every call loads the whole list for the uid held in
        // UserInfoCache.
        carViewModel.loadMyCars(UserInfoCache.instance.currentUid)
    }

    override fun createAdapter(): CarAdapter {
        return CarAdapter(MiYinGlide.with(this), false)
    }

    override fun selectCar(car: CarVo?) {
        car?: return
        // Only a usable car that is not already in use gets the confirm flow. A car in use, or one
        // with any other status, goes to the base handling.
        if (car.using != 1.toByte() && car.status == CarVo.STATUS_USER_CAN_USE) {
            val map = HashMap<String, String>(3)
            map["name"] = car.name
            map["gold"] = car.price.toString()
            map["carId"] = car.carId.toString()
            StatService.onEvent(activity, "car_use", "car_use", 1, map)

            val dialog = ConfirmDialog.newInstance(getString(R.string.user_car_notice))
            dialog.setOnConfirmListener(object : ConfirmDialog.OnConfirmListener {
                override fun onConfirm() {
                    // A carId of 0 counts as missing: a toast replaces the useCar call, and the
                    // dialog is dismissed either way.
                    if (car.carId != 0) {
                        carViewModel.useCar(car.carId)
                    } else {
                        showToastRes(R.string.user_car_fail)
                    }

                    dialog.dismissAllowingStateLoss()
                }
            })
            dialog.show(childFragmentManager, ConfirmDialog.getDialogTag())
        } else {
            super.selectCar(car)
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipe_refresh.setEnableLoadMore(false)

        observeUseResult()

        // The emitted value is not used; any update resets to the first page and reloads.
        updateFragmentViewModel.updateLiveData.observe(this, Observer {
            handleUpdate(it)
        })
    }

    private fun handleUpdate(it: Int?) {
        page = 1
        loadPage(page)
    }

    private fun observeUseResult() {
        carViewModel.carsLiveData.observe(this, Observer{
            handleResource(it)
        })
    }

    private fun handleResource(it: Resource<List<CarVo>>?) {
        it?.run {
            when(status){
                Status.SUCCESS -> {
                    swipe_refresh.finishRefresh()
                    if (CollectionUtils.isEmpty(data)) {
                        showEmpty()
                    } else {
                        showContent()

                        // a leading entry without a car id is dropped
                        val car = data?.get(0)
                        // Only the first entry is checked, and only an ArrayList is changed in
                        // place, so the Resource's own list loses that entry. For example, ids [0,
                        // 5, 7] become [5, 7], while [0] alone leaves an empty adapter with the
                        // content view showing.
                        if (car?.carId == 0 && data is ArrayList<CarVo>){
                            data.removeAt(0)
                        }
                        carAdapter.setData(data)
                    }
                }
                // showNoNetwork() is called before finishRefresh() here, the reverse of the shop list.
                Status.FAILED -> {
                    showNoNetwork()
                    swipe_refresh.finishRefresh()
                }
                else -> {}
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The observers use the fragment as their owner, and the fragment outlives its view.
        // Without this removal, a recreated view would add a second observer in onViewCreated.
        carViewModel.carsLiveData.removeObservers(this)
        updateFragmentViewModel.updateLiveData.removeObservers(this)
    }

    companion object {
        private val TAG = CarOwnedListFragment::class.java.simpleName

        fun newInstance(): CarOwnedListFragment {
            return CarOwnedListFragment()
        }
    }
}
