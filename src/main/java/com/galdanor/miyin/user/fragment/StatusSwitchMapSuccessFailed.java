/*
 * Maps SUCCESS to 1 and FAILED to 2 by ordinal. LOADING and any other constant keep 0, so a lookup
 * for them falls outside 1 and 2.
 */
package com.galdanor.miyin.user.fragment;

import com.galdanor.lib_business.vo.Status;

/**
 * Ordinal lookup table for switches over {@link Status}.
 */
public final class StatusSwitchMapSuccessFailed {
    public static final int[] $SwitchMap$com$galdanor$lib_business$vo$Status = new int[Status.values().length];

    static {
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.SUCCESS.ordinal()] = 1;
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.FAILED.ordinal()] = 2;
    }
}
