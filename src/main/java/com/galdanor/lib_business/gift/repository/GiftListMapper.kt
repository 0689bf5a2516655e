/*
 * Turns a gift-list service response into a Single for flatMap. A failed response errors with its
 * code, and a successful response with null data also errors, so only a non-null list is emitted.
 */
package com.galdanor.lib_business.gift.repository

import com.galdanor.lib_business.gift.vo.GiftVo
import com.galdanor.lib_common.common.ServiceResult

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function

internal object GiftListMapper : Function<ServiceResult<List<GiftVo>>, SingleSource<out List<GiftVo>>> {

    override fun apply(t: ServiceResult<List<GiftVo>>): SingleSource<out List<GiftVo>> {
        return mapToGiftList(t)
    }

    private fun mapToGiftList(response: ServiceResult<List<GiftVo>>): SingleSource<out List<GiftVo>> {
        // Checked first, so the data of a failed response is never read.
        if (!response.isSuccess) {
            return Single.error(Throwable("code: ${response.code}"))
        }
        val giftList: List<GiftVo>? = response.data
        if (giftList != null) {
            return Single.just(giftList)
        }

        // 返回失败
        return Single.error(Throwable("gifList为null"))
    }
}
