/*
 * Turns a ServiceResult holding a string entry into a Boolean posted to the given MutableLiveData.
 * The value is true only when the result is present and successful, and the entry itself is never
 * read.
 */
package com.galdanor.lib_business.room.ui

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_common.common.ServiceResult
import com.netease.nimlib.sdk.util.Entry
import io.reactivex.functions.Consumer

internal class EntrySuccessConsumer internal constructor(private val liveData: MutableLiveData<Any>) : Consumer<ServiceResult<Entry<String, String>>> {
    @Throws(Exception::class)
    override fun accept(entryServiceResult: ServiceResult<Entry<String, String>>) {
        onResult(entryServiceResult)
    }

    fun onResult(result: ServiceResult<Entry<String, String>>?) {
        liveData.setValue(result != null && result!!.isSuccess)
    }
}
