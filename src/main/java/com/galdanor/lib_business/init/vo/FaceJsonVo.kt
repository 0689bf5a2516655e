/*
 * Wraps the face configuration JSON string from the init reply.
 */
package com.galdanor.lib_business.init.vo

import com.galdanor.lib_common.annotation.Keep
import java.io.Serializable

@Keep
data class FaceJsonVo(private var json: String) : Serializable {

    fun getJson(): String {
        return json
    }
}
