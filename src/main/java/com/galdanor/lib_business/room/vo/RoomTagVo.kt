/*
 * Only id is a constructor property, so generated equals, hashCode and copy ignore the body
 * fields.
 */
package com.galdanor.lib_business.room.vo

/**
 * 专属频道
 */
data class RoomTagVo(
        var id: Int = 0,
) {
    var name: String? = null
    var pict: String? = null
    var seq: Int = 0
    var type: Int = 0
    var status: Boolean = false
    var istop: Boolean = false
    var createTime: Long = 0
    var children: String? = null

    /**
     * Lists body fields the generated toString would omit.
     */
    override fun toString(): String {
        return "RoomTagVo(id=$id, name=$name, pict=$pict, seq=$seq, type=$type, status=$status, istop=$istop, createTime=$createTime, children=$children)"
    }

}
