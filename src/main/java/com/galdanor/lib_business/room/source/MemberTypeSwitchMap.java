/*
 * Maps MemberType ordinals to switch case numbers: ADMIN reads 1 and every other member type reads
 * 0.
 */
package com.galdanor.lib_business.room.source;

import com.netease.nimlib.sdk.chatroom.constant.MemberType;

public final class MemberTypeSwitchMap {
    public static final int[] $SwitchMap$com$netease$nimlib$sdk$chatroom$constant$MemberType = new int[MemberType.values().length];

    static {
        $SwitchMap$com$netease$nimlib$sdk$chatroom$constant$MemberType[MemberType.ADMIN.ordinal()] = 1;
    }
}
