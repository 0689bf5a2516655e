/*
 * Serves as an RxJava function that copies gender values from NIM user records onto the fixed
 * member list given at construction, then emits that same list as a single-item Flowable.
 */
package com.galdanor.lib_business.room.ui

import com.galdanor.lib_business.room.vo.OnlineChatMember
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo
import io.reactivex.Flowable
import io.reactivex.functions.Function

class GenderUpdateMapper(private val list: List<OnlineChatMember>) : Function<List<NimUserInfo>, Flowable<List<OnlineChatMember>>> {
    override fun apply(ob: List<NimUserInfo>): Flowable<List<OnlineChatMember>> {
        return mapGender(ob)
    }

    fun mapGender(nimUserInfoList: List<NimUserInfo>): Flowable<List<OnlineChatMember>> {
        // Members are matched to users by account. When several users share one account, the last
        // match's gender is the one kept. Members with no match keep their current gender. The
        // list is changed in place, so holders of it see the new genders.
        for (member in list) {
            val filterMemberList = ArrayList<NimUserInfo>()
            for (user in nimUserInfoList) {
                if (member.chatRoomMember.account == user.account) {
                    filterMemberList.add(user)
                }
            }
            for (filterMember in filterMemberList) {
                member.gender = filterMember.genderEnum.value
            }
        }
        return Flowable.just<List<OnlineChatMember>>(list)
    }
}
