/*
 * Paged request body that, with no arguments, asks for page 1 of size 50 with isFans true.
 */
package com.galdanor.lib_business.user.vo.body

data class FollowBody(
        var uid: Long? = 0,
        var idolUid: Long? = 0,
        var type: Int = 0,
        var pageNo: Int = 1,
        var pageSize: Int = 50,
        var isFans: Boolean = true
)
