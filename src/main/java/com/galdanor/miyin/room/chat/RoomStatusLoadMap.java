/*
 * Turns a Status into a case number by reading this array at the constant's ordinal: LOADING
 * yields 1, SUCCESS 2, FAILED 3, and unlisted constants 0.
 */
package com.galdanor.miyin.room.chat;

import com.galdanor.lib_business.vo.Status;

/**
 * Switch table mapping {@link Status} constants to case indices.
 */
public final class RoomStatusLoadMap {
    public static final int[] $SwitchMap$com$galdanor$lib_business$vo$Status = new int[Status.values().length];

    static {
        // A lookup calls ordinal() on the constant, so a null status throws NullPointerException
        // before any table read.
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.LOADING.ordinal()] = 1;
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.SUCCESS.ordinal()] = 2;
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.FAILED.ordinal()] = 3;
    }
}
