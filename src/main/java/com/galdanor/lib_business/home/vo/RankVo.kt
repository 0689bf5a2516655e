/*
 * Holds one ranking entry for a user, with nullable display fields and a derived memberId.
 */
package com.galdanor.lib_business.home.vo

data class RankVo(
    var seqNo: Int,
    var uid: Long,
    var miyinNo: Long? = 0L,
    var prettyNo: Long? = 0L,
    var avatar: String? = null,
    var nick: String? = "",
    var gender: Byte? = 0,
    var totalNum: Double? = 0.toDouble(),
    var rankHide: Byte? = 0,
    var experSeq: Int? = 0,
    var experUrl: String? = null,
    var charmSeq: Int? = 0,
    var charmUrl: String? = null
) {
    /**
     * Uses prettyNo unless it is null or 0. For example, prettyNo 0 with miyinNo 42 gives "42",
     * and a null miyinNo then gives null.
     */
    val memberId: String?
        get() = if (prettyNo != null && prettyNo != 0L) {
            prettyNo?.toString()
        } else {
            miyinNo?.toString()
        }
}
