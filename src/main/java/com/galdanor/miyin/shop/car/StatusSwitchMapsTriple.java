/*
 * Holds two identical ordinal-to-case tables for Status, each mapping LOADING to 1, SUCCESS to 2
 * and FAILED to 3, with unlisted constants left at 0.
 */
package com.galdanor.miyin.shop.car;

import com.galdanor.lib_business.vo.Status;

/**
 * Ordinal lookup tables for switches over {@link Status}.
 */
public final class StatusSwitchMapsTriple {
    public static final int[] $SwitchMap$com$galdanor$lib_business$vo$Status = new int[Status.values().length];
    /**
     * Declared without a value and assigned once in the static block below, as a static final
     * field allows.
     */
    public static final int[] $SwitchMap$com$galdanor$lib_business$vo$Status$;

    static {
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.LOADING.ordinal()] = 1;
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.SUCCESS.ordinal()] = 2;
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.FAILED.ordinal()] = 3;
        // Sized by values().length so that every constant's ordinal, mapped or not, is a valid
        // index.
        $SwitchMap$com$galdanor$lib_business$vo$Status$ = new int[Status.values().length];
        $SwitchMap$com$galdanor$lib_business$vo$Status$[Status.LOADING.ordinal()] = 1;
        $SwitchMap$com$galdanor$lib_business$vo$Status$[Status.SUCCESS.ordinal()] = 2;
        $SwitchMap$com$galdanor$lib_business$vo$Status$[Status.FAILED.ordinal()] = 3;
    }
}
