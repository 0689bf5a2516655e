/*
 * Builds three separate but identical Status tables. Each one maps LOADING, SUCCESS and FAILED by
 * ordinal to 1, 2 and 3, and leaves other constants at 0. Each table is its own array, so writing
 * to one leaves the others unchanged.
 */
package com.galdanor.miyin.user.fragment;

import com.galdanor.lib_business.vo.Status;

/**
 * Ordinal lookup tables for switches over {@link Status}.
 */
public final class StatusSwitchMapsDouble {
    public static final int[] $SwitchMap$com$galdanor$lib_business$vo$Status = new int[Status.values().length];
    /**
     * The suffixed fields are left unassigned here and are set exactly once in the static block
     * below.
     */
    public static final int[] $SwitchMap$com$galdanor$lib_business$vo$Status$;
    public static final int[] $SwitchMap$com$galdanor$lib_business$vo$Status$$;

    static {
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.LOADING.ordinal()] = 1;
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.SUCCESS.ordinal()] = 2;
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.FAILED.ordinal()] = 3;
        // Each later table gets its own array sized to every constant, which keeps all ordinals in
        // range.
        $SwitchMap$com$galdanor$lib_business$vo$Status$ = new int[Status.values().length];
        $SwitchMap$com$galdanor$lib_business$vo$Status$[Status.LOADING.ordinal()] = 1;
        $SwitchMap$com$galdanor$lib_business$vo$Status$[Status.SUCCESS.ordinal()] = 2;
        $SwitchMap$com$galdanor$lib_business$vo$Status$[Status.FAILED.ordinal()] = 3;
        $SwitchMap$com$galdanor$lib_business$vo$Status$$ = new int[Status.values().length];
        $SwitchMap$com$galdanor$lib_business$vo$Status$$[Status.LOADING.ordinal()] = 1;
        $SwitchMap$com$galdanor$lib_business$vo$Status$$[Status.SUCCESS.ordinal()] = 2;
        $SwitchMap$com$galdanor$lib_business$vo$Status$$[Status.FAILED.ordinal()] = 3;
    }
}
