/*
 * Wraps a string map of payment result fields in a status holder and sorts its status code into
 * success, pending/unknown, failed, cancelled or duplicate. The constructor copies only the
 * "memo", "result" and "resultStatus" keys and ignores the rest. Because the status starts at
 * RESULT_STATUS_OTHER_ERROR, a null map or a map without "resultStatus" makes failed() return
 * true. Each predicate compares the status with the companion constants.
 */
package com.galdanor.lib_business.pay.vo

/**
 * 支付结果VO
 */
class PayResultVo(map: Map<String, String>? = null) {
    var resultStatus: Int? = RESULT_STATUS_OTHER_ERROR
    var result: String? = null
    private var memo: String? = null

    init {
        map?.run {
            keys.forEach {
                when (it) {
                    "memo" -> {
                        memo = map[it]
                    }
                    "result" -> {
                        result = map[it]
                    }
                    "resultStatus" -> {
                        // A non-numeric value makes toInt() throw NumberFormatException, and a
                        // null value sets the status to null, for which every predicate returns
                        // false.
                        resultStatus = map[it]?.toInt()
                    }
                }
            }
        }
    }

    /**
     * 成功
     */
    fun success(): Boolean {
        return resultStatus == RESULT_STATUS_SUCCESS
    }

    /**
     * 可能成功
     */
    fun unknown(): Boolean {
        // Both 8000 and 6004 mean the payment may already have gone through, so its outcome is
        // still open.
        return resultStatus == RESULT_STATUS_DEALING_NOW || resultStatus == RESULT_STATUS_RESULT_UNKNOWN
    }

    /**
     * 支付失败
     */
    fun failed(): Boolean {
        // This includes the default -1, so a result whose status was never set counts as failed.
        return resultStatus == RESULT_STATUS_FAILED || resultStatus == RESULT_STATUS_INTERNET_CONN_ERROR || resultStatus == RESULT_STATUS_OTHER_ERROR
    }

    /**
     * 取消支付
     */
    fun cancel(): Boolean {
        return resultStatus == RESULT_STATUS_USER_CANCEL
    }

    /**
     * 订单重复
     */
    fun duplicate(): Boolean {
        return resultStatus == RESULT_STATUS_ORDER_DUPLICATE
    }

    companion object {
        /**
         * 支付成功
         */
        val RESULT_STATUS_SUCCESS = 9000

        /**
         * 正在处理中，支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态
         */
        val RESULT_STATUS_DEALING_NOW = 8000

        /**
         * 支付失败
         */
        val RESULT_STATUS_FAILED = 4000

        /**
         * 重复请求
         */
        val RESULT_STATUS_ORDER_DUPLICATE = 5000

        /**
         * 用户中途取消
         */
        val RESULT_STATUS_USER_CANCEL = 6001

        /**
         * 网络连接出错
         */
        val RESULT_STATUS_INTERNET_CONN_ERROR = 6002

        /**
         * 支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态
         */
        val RESULT_STATUS_RESULT_UNKNOWN = 6004

        /**
         * 其它支付错误
         */
        val RESULT_STATUS_OTHER_ERROR = -1
    }
}
