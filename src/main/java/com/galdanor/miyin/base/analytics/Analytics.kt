/*
 * Reports one occurrence of an event to StatService, passing eventId as both the event id and its
 * label.
 */
package com.galdanor.miyin.base.analytics

import android.content.Context
import com.baidu.mobstat.StatService

class Analytics {
    companion object {
        fun trackEvent(context: Context, eventId: String, arguments: Map<String, String>? = null) {
            StatService.onEvent(context, eventId, eventId, 1, arguments)
        }
    }
}
