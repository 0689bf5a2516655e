/*
 * Hands every online member list from the stream to the given MutableLiveData without filtering.
 * onList also accepts null and stores it as the value.
 */
package com.galdanor.lib_business.room.ui

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.room.vo.OnlineChatMember
import io.reactivex.functions.Consumer

internal class OnlineMembersConsumer4 internal constructor(private val liveData: MutableLiveData<Any>) : Consumer<List<OnlineChatMember>> {
    @Throws(Exception::class)
    override fun accept(onlineChatMembers: List<OnlineChatMember>) {
        onList(onlineChatMembers)
    }

    fun onList(onlineChatMembers: List<OnlineChatMember>?) {
        liveData.setValue(onlineChatMembers)
    }
}
