/*
 * Describes one photo-grid entry; Gson fills photoUrl from the JSON key url, and itemType takes
 * one of the three companion constants.
 */
package com.galdanor.lib_business.user.vo

import com.google.gson.annotations.SerializedName

/*
 *用户照片项
 */
data class UserPhotoVo(var id: Long = 0, @SerializedName("url") var photoUrl: String? = "", var itemType: Int = NORMAL_ITEM,
                       var uploadProgress: Int = 0, var emptyText: String = "") {
    companion object {
        val NORMAL_ITEM = 1
        val ADD_ITEM = 2
        val EMPTY_ITEM = 3
    }
}
