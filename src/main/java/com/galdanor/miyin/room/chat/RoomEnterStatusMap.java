/*
 * Builds two lookup tables indexed by ordinal: enter-room outcomes map
 * SUCCESS_TO_UPDATE_MIC_MEMBER to 1, SUCCESS to 2 and FAIL to 3, and load status maps SUCCESS to 1
 * and FAILED to 2.
 */
package com.galdanor.miyin.room.chat;

import com.galdanor.lib_business.room.vo.EnterRoomStatus;
import com.galdanor.lib_business.vo.Status;

/**
 * Switch tables mapping {@link EnterRoomStatus} and {@link Status} constants to case indices.
 */
public final class RoomEnterStatusMap {
    /**
     * Outcomes not listed here, such as ENTERING, keep the default 0 and fall outside cases 1 to
     * 3.
     */
    public static final int[] $SwitchMap$com$galdanor$lib_business$room$vo$EnterRoomStatus = new int[EnterRoomStatus.values().length];
    public static final int[] $SwitchMap$com$galdanor$lib_business$vo$Status;

    static {
        $SwitchMap$com$galdanor$lib_business$room$vo$EnterRoomStatus[EnterRoomStatus.SUCCESS_TO_UPDATE_MIC_MEMBER.ordinal()] = 1;
        $SwitchMap$com$galdanor$lib_business$room$vo$EnterRoomStatus[EnterRoomStatus.SUCCESS.ordinal()] = 2;
        $SwitchMap$com$galdanor$lib_business$room$vo$EnterRoomStatus[EnterRoomStatus.FAIL.ordinal()] = 3;
        // Status.LOADING gets no entry, so it reads 0 in this table.
        $SwitchMap$com$galdanor$lib_business$vo$Status = new int[Status.values().length];
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.SUCCESS.ordinal()] = 1;
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.FAILED.ordinal()] = 2;
    }
}
