/*
 * Forwards each online member list from the stream to the given MutableLiveData as its new value.
 * accept and onList share one path, and onList also takes null, which becomes the value as it is.
 */
package com.galdanor.lib_business.room.ui

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.room.vo.OnlineChatMember
import io.reactivex.functions.Consumer

/**
 * Hands the online member list to liveData.setValue unchanged, including an empty list.
 */
internal class OnlineMembersConsumer internal constructor(private val liveData: MutableLiveData<Any>) : Consumer<List<OnlineChatMember>> {
    @Throws(Exception::class)
    override fun accept(onlineChatMembers: List<OnlineChatMember>) {
        onList(onlineChatMembers)
    }

    fun onList(onlineChatMembers: List<OnlineChatMember>?) {
        liveData.setValue(onlineChatMembers)
    }

}
