/*
 * Gives each Status constant a case number by indexing with its ordinal: LOADING reads 1, SUCCESS
 * 2, FAILED 3, and any unlisted constant reads 0.
 */
package com.galdanor.miyin.shop.car;

import com.galdanor.lib_business.vo.Status;

/**
 * Ordinal lookup table for switches over {@link Status}.
 */
public final class StatusSwitchMapSingle {
    public static final int[] $SwitchMap$com$galdanor$lib_business$vo$Status = new int[Status.values().length];

    static {
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.LOADING.ordinal()] = 1;
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.SUCCESS.ordinal()] = 2;
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.FAILED.ordinal()] = 3;
    }
}
