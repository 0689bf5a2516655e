/*
 * flatMap step after savePhoto. On success it keeps the save response's code and message but swaps
 * in the UserPhotoVo from the upload, which holds the uploaded photoUrl. Failures pass through
 * unchanged.
 */
package com.galdanor.lib_business.user.ui

import com.galdanor.lib_business.user.vo.UserPhotoVo
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.Flowable
import io.reactivex.functions.Function

/**
 * 成功时用上传的图片信息替换结果数据
 */
class ThumbnailMapper constructor(private val vo: UserPhotoVo?) : Function<ServiceResult<UserPhotoVo>, Flowable<ServiceResult<UserPhotoVo>>> {

    override fun apply(t: ServiceResult<UserPhotoVo>): Flowable<ServiceResult<UserPhotoVo>> {
        return if (t.isSuccess) {
            Flowable.just(ServiceResult(t.code, t.message, vo))
        } else {
            Flowable.just(t)
        }
    }
}
