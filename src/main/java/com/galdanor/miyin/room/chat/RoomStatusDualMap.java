/*
 * Holds two Status lookup tables with the same numbering, LOADING 1, SUCCESS 2, FAILED 3, each
 * indexed by ordinal so the case chosen follows the constant, not its position in the enum.
 */
package com.galdanor.miyin.room.chat;

import com.galdanor.lib_business.vo.Status;

/**
 * Switch tables mapping {@link Status} constants to case indices.
 */
public final class RoomStatusDualMap {
    public static final int[] $SwitchMap$com$galdanor$lib_business$vo$Status = new int[Status.values().length];
    public static final int[] $SwitchMap$com$galdanor$lib_business$vo$Status$;

    static {
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.LOADING.ordinal()] = 1;
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.SUCCESS.ordinal()] = 2;
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.FAILED.ordinal()] = 3;
        // Allocated inside the static block after the first table is filled; reading FAILED here,
        // for example, gives 3.
        $SwitchMap$com$galdanor$lib_business$vo$Status$ = new int[Status.values().length];
        $SwitchMap$com$galdanor$lib_business$vo$Status$[Status.LOADING.ordinal()] = 1;
        $SwitchMap$com$galdanor$lib_business$vo$Status$[Status.SUCCESS.ordinal()] = 2;
        $SwitchMap$com$galdanor$lib_business$vo$Status$[Status.FAILED.ordinal()] = 3;
    }
}
