/*
 * Holds a data value and a page number, with the page size defaulting to 20.
 */
package com.galdanor.lib_business.bill.vo

data class BillBody(
        val data: Long,
        val pageNo: Int,
        val pageSize: Int = 20
)
