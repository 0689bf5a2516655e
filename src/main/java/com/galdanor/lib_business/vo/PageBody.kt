/*
 * Page number and page size for paged requests, defaulting to 1 and 12.
 */
package com.galdanor.lib_business.vo

data class PageBody(val page: Int = 1, val pageSize: Int = 12)
