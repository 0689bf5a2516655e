/*
 * Shows the shop's cars page by page. loadPage sends the page number in a PageBody to
 * loadShopCars, and each result reaches handleResource through shopCarsLiveData. Page 1 replaces
 * the list and later pages append to it. The shared page counter is advanced here only after a
 * non-empty result, so it names the next page to ask for. The observer is removed in
 * onDestroyView.
 */
package com.galdanor.miyin.shop.car

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.view.View
import cn.velrovo.utilscore.util.CollectionUtils
import com.galdanor.lib_business.car.vo.CarVo
import com.galdanor.lib_business.vo.PageBody
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_business.vo.Status
import com.galdanor.miyin.base.MiYinGlide
import com.galdanor.miyin.shop.adapter.CarAdapter
import kotlinx.android.synthetic.main.fragment_car_list.*

class CarShopListFragment : CarListFragment() {
    override fun loadPage(page: Int) {
        carViewModel.loadShopCars(PageBody(page))
    }

    override fun createAdapter(): CarAdapter {
        // Built with the one-argument constructor, unlike the owned list, which passes false.
        return CarAdapter(MiYinGlide.with(this))
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        carViewModel.shopCarsLiveData.observe(this, Observer {
            handleResource(it)
        })
    }

    private fun handleResource(it: Resource<List<CarVo>>?) {
        it?.run {
            // The counter still holds the page just requested. For example, a first load of 10
            // cars sets the data and moves page to 2, then a second load of 5 cars appends them
            // and moves page to 3.
            when (status) {
                Status.SUCCESS -> {
                    // Later pages append and end the load-more state; an empty later page calls
                    // finishLoadMoreWithNoMoreData() instead, and page is not advanced, so the next
                    // load asks for the same page.
                    if (page != 1) {
                        if (CollectionUtils.isEmpty(data)) {
                            swipe_refresh.finishLoadMoreWithNoMoreData()
                        } else {
                            carAdapter.addData(data)
                            swipe_refresh.finishLoadMore()
                            this@CarShopListFragment.page++
                        }
                    } else {
                        // The first page replaces the list; finishRefresh() is called before either
                        // the empty or the content view is shown.
                        swipe_refresh.finishRefresh()
                        if (CollectionUtils.isEmpty(data)) {
                            showEmpty()
                        } else {
                            // Clears a no-more-data state left by an empty later page, so loading
                            // more works again after a refresh.
                            swipe_refresh.setNoMoreData(false)

                            showContent()

                            carAdapter.setData(data)
                            this@CarShopListFragment.page++
                        }

                    }
                }
                Status.FAILED -> {
                    // A failed later page only ends the load-more state and keeps both the list
                    // and the counter; a failed first page shows the no-network view.
                    if (page != 1) {
                        swipe_refresh.finishLoadMore()
                    } else {
                        swipe_refresh.finishRefresh()
                        showNoNetwork()
                    }
                }
                else -> {}
            }
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Removed here so that a recreated view does not add a second observer, since the observer
        // is registered with the fragment as its owner.
        carViewModel.shopCarsLiveData.removeObservers(this)
    }

    companion object {
        private val TAG = CarShopListFragment::class.java.simpleName

        fun newInstance(): CarShopListFragment {
            return CarShopListFragment()
        }
    }

}
