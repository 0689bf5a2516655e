/*
 * Keeps only the chat room members flagged as in the black list, so it can serve as a map step in
 * an RxJava chain. apply hands the list to filterBlackList, which returns a new
 * CopyOnWriteArrayList in input order.
 */
package com.galdanor.lib_business.room.ui

import cn.velrovo.utilscore.util.CollectionUtils
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember
import io.reactivex.functions.Function
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 列表过滤
 */
internal object BlackListFilter : Function<List<ChatRoomMember>, CopyOnWriteArrayList<ChatRoomMember>> {
    @Throws(Exception::class)
    override fun apply(chatRoomMembers: List<ChatRoomMember>): CopyOnWriteArrayList<ChatRoomMember> {
        return filterBlackList(chatRoomMembers)
    }

    fun filterBlackList(response: List<ChatRoomMember>): CopyOnWriteArrayList<ChatRoomMember> {
        val blacks = CopyOnWriteArrayList<ChatRoomMember>()
        // An empty input returns the new empty list without looping.
        if (CollectionUtils.isEmpty(response)) {
            return blacks
        }

        for (member in response) {
            if (member.isInBlackList) {
                blacks.add(member)
            }
        }

        return blacks
    }
}
