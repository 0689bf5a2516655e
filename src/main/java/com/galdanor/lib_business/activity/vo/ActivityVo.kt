/*
 * Holds an activity entry's picture, name and link, each nullable and mutable.
 */
package com.galdanor.lib_business.activity.vo

import com.galdanor.lib_common.annotation.Keep

@Keep
data class ActivityVo(var pict: String?, var name: String?, var link: String?)
