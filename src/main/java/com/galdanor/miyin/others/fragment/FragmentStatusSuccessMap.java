/*
 * Holds two lookup tables indexed by Status ordinal: the first numbers only SUCCESS and FAILED,
 * the second numbers all three of LOADING, SUCCESS and FAILED.
 */
package com.galdanor.miyin.others.fragment;

import com.galdanor.lib_business.vo.Status;

/**
 * Switch tables mapping {@link Status} constants to case indices.
 */
public final class FragmentStatusSuccessMap {
    public static final int[] $SwitchMap$com$galdanor$lib_business$vo$Status = new int[Status.values().length];
    public static final int[] $SwitchMap$com$galdanor$lib_business$vo$Status$;

    static {
        // LOADING gets no entry here, so its slot keeps the int default 0 and matches neither case
        // number 1 nor 2.
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.SUCCESS.ordinal()] = 1;
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.FAILED.ordinal()] = 2;
        $SwitchMap$com$galdanor$lib_business$vo$Status$ = new int[Status.values().length];
        $SwitchMap$com$galdanor$lib_business$vo$Status$[Status.LOADING.ordinal()] = 1;
        $SwitchMap$com$galdanor$lib_business$vo$Status$[Status.SUCCESS.ordinal()] = 2;
        $SwitchMap$com$galdanor$lib_business$vo$Status$[Status.FAILED.ordinal()] = 3;
    }
}
