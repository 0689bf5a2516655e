/*
 * Builds five lookup tables, each indexed by the ordinal of one enum, that turn room state,
 * enter-room outcome, load status and chat-room kick-out reason into small case numbers starting
 * at 1. Every array is sized with values().length, so each constant of its enum has a slot, and
 * slots left unassigned keep 0. The tables are filled once, in the order written, when the class
 * is first initialized, and a switch on one of these enums reads the number for its constant.
 */
package com.galdanor.miyin.room.activity;

import com.galdanor.lib_business.room.vo.EnterRoomStatus;
import com.galdanor.lib_business.room.vo.RoomStatus;
import com.galdanor.lib_business.vo.Status;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomKickOutEvent;

/**
 * Switch tables mapping room, enter-room, load and kick-out enum constants to case indices.
 */
public final class RoomActivityStatusMap {
    /**
     * Room states are numbered 1 for EXIT_ROOM through 4 for IN_ROOM; for example,
     * RoomStatus.IN_SAVE_ROOM reads 3 and picks the third case.
     */
    public static final int[] $SwitchMap$com$galdanor$lib_business$room$vo$RoomStatus = new int[RoomStatus.values().length];
    public static final int[] $SwitchMap$com$galdanor$lib_business$room$vo$EnterRoomStatus;
    public static final int[] $SwitchMap$com$galdanor$lib_business$vo$Status;
    public static final int[] $SwitchMap$com$galdanor$lib_business$vo$Status$;
    public static final int[] $SwitchMap$com$netease$nimlib$sdk$chatroom$model$ChatRoomKickOutEvent$ChatRoomKickOutReason;

    static {
        $SwitchMap$com$galdanor$lib_business$room$vo$RoomStatus[RoomStatus.EXIT_ROOM.ordinal()] = 1;
        $SwitchMap$com$galdanor$lib_business$room$vo$RoomStatus[RoomStatus.NO_IN_ROOM.ordinal()] = 2;
        $SwitchMap$com$galdanor$lib_business$room$vo$RoomStatus[RoomStatus.IN_SAVE_ROOM.ordinal()] = 3;
        $SwitchMap$com$galdanor$lib_business$room$vo$RoomStatus[RoomStatus.IN_ROOM.ordinal()] = 4;
        // Seven enter-room outcomes are numbered 1 to 7 in the order written below, from ENTERING
        // to FAIL_TO_UPDATE_MIC_MEMBER; any other EnterRoomStatus constant would read 0.
        $SwitchMap$com$galdanor$lib_business$room$vo$EnterRoomStatus = new int[EnterRoomStatus.values().length];
        $SwitchMap$com$galdanor$lib_business$room$vo$EnterRoomStatus[EnterRoomStatus.ENTERING.ordinal()] = 1;
        $SwitchMap$com$galdanor$lib_business$room$vo$EnterRoomStatus[EnterRoomStatus.FAIL.ordinal()] = 2;
        $SwitchMap$com$galdanor$lib_business$room$vo$EnterRoomStatus[EnterRoomStatus.BLACK_ENTER.ordinal()] = 3;
        $SwitchMap$com$galdanor$lib_business$room$vo$EnterRoomStatus[EnterRoomStatus.CHAT_ROOM_NO_EXIT.ordinal()] = 4;
        $SwitchMap$com$galdanor$lib_business$room$vo$EnterRoomStatus[EnterRoomStatus.SUCCESS.ordinal()] = 5;
        $SwitchMap$com$galdanor$lib_business$room$vo$EnterRoomStatus[EnterRoomStatus.SUCCESS_TO_UPDATE_MIC_MEMBER.ordinal()] = 6;
        $SwitchMap$com$galdanor$lib_business$room$vo$EnterRoomStatus[EnterRoomStatus.FAIL_TO_UPDATE_MIC_MEMBER.ordinal()] = 7;
        $SwitchMap$com$galdanor$lib_business$vo$Status = new int[Status.values().length];
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.LOADING.ordinal()] = 1;
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.SUCCESS.ordinal()] = 2;
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.FAILED.ordinal()] = 3;
        // A distinct array with the same numbering as the Status table above, so a second switch
        // over Status has its own lookup.
        $SwitchMap$com$galdanor$lib_business$vo$Status$ = new int[Status.values().length];
        $SwitchMap$com$galdanor$lib_business$vo$Status$[Status.LOADING.ordinal()] = 1;
        $SwitchMap$com$galdanor$lib_business$vo$Status$[Status.SUCCESS.ordinal()] = 2;
        $SwitchMap$com$galdanor$lib_business$vo$Status$[Status.FAILED.ordinal()] = 3;
        // Kick-out reasons from the NetEase IM SDK enum: BE_BLACKLISTED 1, CHAT_ROOM_INVALID 2,
        // KICK_OUT_BY_MANAGER 3; any other reason reads 0.
        $SwitchMap$com$netease$nimlib$sdk$chatroom$model$ChatRoomKickOutEvent$ChatRoomKickOutReason = new int[ChatRoomKickOutEvent.ChatRoomKickOutReason.values().length];
        $SwitchMap$com$netease$nimlib$sdk$chatroom$model$ChatRoomKickOutEvent$ChatRoomKickOutReason[ChatRoomKickOutEvent.ChatRoomKickOutReason.BE_BLACKLISTED.ordinal()] = 1;
        $SwitchMap$com$netease$nimlib$sdk$chatroom$model$ChatRoomKickOutEvent$ChatRoomKickOutReason[ChatRoomKickOutEvent.ChatRoomKickOutReason.CHAT_ROOM_INVALID.ordinal()] = 2;
        $SwitchMap$com$netease$nimlib$sdk$chatroom$model$ChatRoomKickOutEvent$ChatRoomKickOutReason[ChatRoomKickOutEvent.ChatRoomKickOutReason.KICK_OUT_BY_MANAGER.ordinal()] = 3;
    }
}
