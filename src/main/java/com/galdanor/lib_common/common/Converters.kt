/*
 * Empty class marked Keep, with an empty companion object.
 */
package com.galdanor.lib_common.common

import com.galdanor.lib_common.annotation.Keep

@Keep
class Converters {

    companion object {

    }
}
