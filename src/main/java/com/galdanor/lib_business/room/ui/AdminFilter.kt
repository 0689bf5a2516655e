/*
 * Keeps only the chat room members whose member type is ADMIN, so it can serve as a map step in an
 * RxJava chain. apply hands the list to filterAdmins, which fills a new CopyOnWriteArrayList on
 * every call.
 */
package com.galdanor.lib_business.room.ui

import cn.velrovo.utilscore.util.CollectionUtils
import com.netease.nimlib.sdk.chatroom.constant.MemberType
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember
import io.reactivex.functions.Function
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 列表过滤
 */
internal object AdminFilter : Function<List<ChatRoomMember>, CopyOnWriteArrayList<ChatRoomMember>> {
    @Throws(Exception::class)
    override fun apply(chatRoomMembers: List<ChatRoomMember>): CopyOnWriteArrayList<ChatRoomMember> {
        return filterAdmins(chatRoomMembers)
    }

    fun filterAdmins(response: List<ChatRoomMember>): CopyOnWriteArrayList<ChatRoomMember> {
        val admins = CopyOnWriteArrayList<ChatRoomMember>()
        if (CollectionUtils.isEmpty(response)) {
            return admins
        }

        for (member in response) {
            // For example, five members with two of type ADMIN yield a list of just those two, in
            // their input order.
            if (member.memberType === MemberType.ADMIN) {
                admins.add(member)
            }
        }

        return admins
    }
}
