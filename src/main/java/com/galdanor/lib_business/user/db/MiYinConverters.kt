/*
 * Converts user photo lists and car info to and from JSON strings, using one shared Gson instance.
 */
package com.galdanor.lib_business.user.db

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galdanor.lib_business.car.vo.CarVo
import com.galdanor.lib_business.user.vo.UserPhotoVo
import com.galdanor.lib_common.annotation.Keep

@Keep
class MiYinConverters {

    /**
     * The TypeToken subclass keeps the generic element type, so Gson builds UserPhotoVo objects
     * instead of maps.
     */
    private class UserPhotoListType : TypeToken<List<UserPhotoVo>>()

    private val gson = Gson()

    /**
     * An empty list becomes null, but a null list goes to gson.toJson, which returns the text
     * "null".
     */
    fun formatList(list: List<UserPhotoVo>?): String? {
        when {
            list != null && list.isEmpty() -> return null
            else -> return gson.toJson(list)
        }
    }

    fun toList(str: String?): List<UserPhotoVo>? {
        when {
            str == null -> return null
            str.isEmpty() -> return null
            else -> return gson.fromJson<List<UserPhotoVo>>(str, UserPhotoListType().type)
        }
    }

    fun formatCarInfo(carInfo: CarVo?): String? {
        when {
            carInfo == null -> return null
            else -> return gson.toJson(carInfo)
        }
    }

    fun toCarVo(str: String?): CarVo? {
        when {
            TextUtils.isEmpty(str) -> return null
            else -> return gson.fromJson(str, CarVo::class.java)
        }
    }

}
