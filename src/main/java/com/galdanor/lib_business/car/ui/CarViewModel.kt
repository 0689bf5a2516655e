/*
 * Exposes the car screens' requests as LiveData driven by private trigger LiveData. Calling
 * loadMyCars, loadShopCars, buyCar or useCar sets a trigger. switchMap then turns the new value
 * into a fresh request LiveData, so each public LiveData follows only the latest request. Ticket
 * and uid are read from UserInfoCache when the trigger fires, not when the ViewModel is built.
 */
package com.galdanor.lib_business.car.ui

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.BaseViewModel
import com.galdanor.lib_business.car.repository.CarRepository
import com.galdanor.lib_business.car.vo.CarVo
import com.galdanor.lib_business.source.LiveDataTransformations
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.vo.PageBody
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.lib_common.net.ErrorThrowable

class CarViewModel(private val carRepository: CarRepository) : BaseViewModel() {

    private val uidTrigger = MutableLiveData<Long?>()

    /**
     * A null uid is passed through here, and the repository answers it with paramError rather than
     * a request.
     */
    val carsLiveData: LiveData<Resource<List<CarVo>>> = LiveDataTransformations.switchMap(uidTrigger) { uid ->
        executeRequestReturnMutableLiveData(carRepository.fetchMyCars(UserInfoCache.instance.ticket, uid))
    }

    private val shopCarsQuery = MutableLiveData<PageBody>()
    /**
     * The page number is passed as a second argument alongside the request.
     */
    val shopCarsLiveData: LiveData<Resource<List<CarVo>>> = LiveDataTransformations.switchMap(shopCarsQuery) { pageBody ->
        executeRequestReturnMutableLiveData(carRepository.fetchShopCars(pageBody.page, pageBody.pageSize), pageBody.page)
    }

    private val buyCarIdTrigger = MutableLiveData<Int?>()
    val buyResultLiveData: LiveData<Resource<CarVo>> = LiveDataTransformations.switchMap(buyCarIdTrigger) {
        executeRequestReturnMutableLiveData(carRepository.buyCar(UserInfoCache.instance.currentUid, UserInfoCache.instance.ticket, it))
    }

    private val useCarIdTrigger = MutableLiveData<Int>()
    /**
     * Unlike the other streams, this one builds its own Resource values and keys them by carId, so
     * the UI can tell which car a result belongs to.
     */
    val useResultLiveData: LiveData<Resource<Int>> = LiveDataTransformations.switchMap(useCarIdTrigger) { carId ->
        val resultLiveData = MutableLiveData<Resource<Int>>()
        // Loading is set before subscribing, so observers see the pending carId before any reply
        // arrives.
        resultLiveData.setValue(Resource.loading(carId))
        // Errors go through getErrorMapper first. Anything still raised reaches the error callback
        // below.
        carRepository.useCar(UserInfoCache.instance.currentUid, UserInfoCache.instance.ticket, carId)
                .onErrorResumeNext(getErrorMapper<Long>())
                .subscribe({ result ->
                    if (result != null && result.isSuccess) {
                        // On success the Resource carries the requested carId, and the Long the
                        // server sent back is discarded.
                        resultLiveData.setValue(Resource.success(carId))
                    } else if (result?.code != 500) {
                        // Any failure other than 500 keeps the server's own code in the
                        // ErrorThrowable.
                        resultLiveData.setValue(Resource.error(ErrorThrowable(result?.message, result.code!!), carId))
                    } else {
                        // 服务端 500 时使用统一的错误码
                        resultLiveData.setValue(Resource.error(ErrorThrowable(result.message, ServiceResult.ERROR_CODE), carId))
                    }
                }, { e ->
                    e?.printStackTrace()
                    // Errors raised by the stream itself are reported with
                    // ServiceResult.ERROR_CODE.
                    resultLiveData.setValue(Resource.error(ErrorThrowable(e?.message, ServiceResult.ERROR_CODE), carId))
                })
        // This LiveData is returned straight away, and the subscription fills it in later.
        resultLiveData
    }

    fun loadMyCars(uid: Long?) {
        uidTrigger.setValue(uid)
    }

    /**
     * Bypasses uidTrigger, so each call starts a separate request and returns a new LiveData.
     */
    fun observeMyCars(uid: Long?): LiveData<Resource<List<CarVo>>> = executeRequestReturnLiveData(carRepository.fetchMyCars(UserInfoCache.instance.ticket, uid))

    fun loadShopCars(pageBody: PageBody) {
        shopCarsQuery.setValue(pageBody)
    }

    fun buyCar(carId: Int) {
        buyCarIdTrigger.setValue(carId)
    }

    fun useCar(carId: Int) {
        useCarIdTrigger.setValue(carId)
    }
}
