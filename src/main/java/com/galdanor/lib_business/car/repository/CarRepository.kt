/*
 * Wraps each CarApi call so the request runs on the RxJava io scheduler and its result arrives on
 * the Android main thread. Calls that need a ticket, uid or car id take them as nullable. When any
 * of them is null, no request is made and the stream emits a single ServiceResult.paramError()
 * instead, so callers always get exactly one result through the same kind of stream.
 */
package com.galdanor.lib_business.car.repository

import com.galdanor.lib_business.car.CarApi
import com.galdanor.lib_business.car.vo.CarVo
import com.galdanor.lib_common.base.repository.Repository
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CarRepository(
        private val carApi: CarApi
) : Repository {

    fun fetchMyCars(ticket: String?, uid: Long?): Flowable<ServiceResult<List<CarVo>>> {
        // Both the ticket and the uid are needed to identify the user, so a missing value cannot
        // reach the server.
        if (ticket != null && uid != null) {
            return carApi.requestMyCars(ticket, uid)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        }
        // This item is emitted at once on the subscribing thread, because no schedulers are
        // applied when no request is made.
        return Flowable.just(ServiceResult.paramError())
    }

    /**
     * The shop list needs no user credentials, so it has no null check and always makes a request.
     */
    fun fetchShopCars(pageNum: Int, pageSize: Int): Flowable<ServiceResult<List<CarVo>>> {
        return carApi.requestShopCars(pageNum, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun buyCar(uid: Long?, ticket: String?, carId: Int?): Flowable<ServiceResult<CarVo>> {
        // All three values must be present. For example, buyCar(5L, "t", null) returns paramError
        // without any network call.
        if (ticket != null && uid != null && carId != null) {
            return carApi.buyOrRenewCar(uid, ticket, carId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        }
        return Flowable.just(ServiceResult.paramError())
    }

    fun useCar(uid: Long?, ticket: String?, carId: Int?): Flowable<ServiceResult<Long>> {
        if (ticket != null && uid != null && carId != null) {
            return carApi.userCar(uid, ticket, carId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        }
        return Flowable.just(ServiceResult.paramError())
    }
}
