/*
 * Maps the response's billList key to bills, a list of maps from string keys to lists of record
 * items.
 */
package com.galdanor.lib_business.bill.vo

import com.galdanor.lib_common.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class RecordsWrapper(
        @SerializedName("billList")
        var bills: List<Map<String, List<RecordItemVo>>>
) : Serializable
