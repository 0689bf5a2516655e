package com.galdanor.lib_business.home.vo

/**
 * Description: 动态数据
 */
data class DynamicVo(var uid: Long,
                     var nick: String,
                     var skipType: Int,
                     var skipUri: String,
                     var message: String,
                     var time: Long)
