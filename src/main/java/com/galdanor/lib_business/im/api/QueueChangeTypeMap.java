/*
 * Lookup table from ChatRoomQueueChangeType ordinals to the case numbers 1 through 5, so a switch
 * over a queue change type can index it by the constant's ordinal.
 */
package com.galdanor.lib_business.im.api;

import com.netease.nimlib.sdk.msg.constant.ChatRoomQueueChangeType;

public final class QueueChangeTypeMap {
    /**
     * Sized by values().length so every ordinal is a valid index; a constant not set in the static
     * block reads 0.
     */
    public static final int[] $SwitchMap$com$netease$nimlib$sdk$msg$constant$ChatRoomQueueChangeType = new int[ChatRoomQueueChangeType.values().length];

    static {
        $SwitchMap$com$netease$nimlib$sdk$msg$constant$ChatRoomQueueChangeType[ChatRoomQueueChangeType.DROP.ordinal()] = 1;
        $SwitchMap$com$netease$nimlib$sdk$msg$constant$ChatRoomQueueChangeType[ChatRoomQueueChangeType.POLL.ordinal()] = 2;
        $SwitchMap$com$netease$nimlib$sdk$msg$constant$ChatRoomQueueChangeType[ChatRoomQueueChangeType.OFFER.ordinal()] = 3;
        $SwitchMap$com$netease$nimlib$sdk$msg$constant$ChatRoomQueueChangeType[ChatRoomQueueChangeType.PARTCLEAR.ordinal()] = 4;
        $SwitchMap$com$netease$nimlib$sdk$msg$constant$ChatRoomQueueChangeType[ChatRoomQueueChangeType.undefined.ordinal()] = 5;
    }
}
