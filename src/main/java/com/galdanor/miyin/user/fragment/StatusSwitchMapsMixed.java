/*
 * Holds two Status tables that number the constants differently. The first maps SUCCESS to 1 and
 * FAILED to 2, leaving LOADING at 0. The second maps LOADING, SUCCESS and FAILED to 1, 2 and 3.
 */
package com.galdanor.miyin.user.fragment;

import com.galdanor.lib_business.vo.Status;

/**
 * Ordinal lookup tables for switches over {@link Status}.
 */
public final class StatusSwitchMapsMixed {
    public static final int[] $SwitchMap$com$galdanor$lib_business$vo$Status = new int[Status.values().length];
    public static final int[] $SwitchMap$com$galdanor$lib_business$vo$Status$;

    static {
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.SUCCESS.ordinal()] = 1;
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.FAILED.ordinal()] = 2;
        // The same constant reads differently here; for example, SUCCESS gives 1 in the first
        // table but 2 in this one.
        $SwitchMap$com$galdanor$lib_business$vo$Status$ = new int[Status.values().length];
        $SwitchMap$com$galdanor$lib_business$vo$Status$[Status.LOADING.ordinal()] = 1;
        $SwitchMap$com$galdanor$lib_business$vo$Status$[Status.SUCCESS.ordinal()] = 2;
        $SwitchMap$com$galdanor$lib_business$vo$Status$[Status.FAILED.ordinal()] = 3;
    }
}
