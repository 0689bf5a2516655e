/*
 * Holds two tables mapping each Status constant's ordinal to a case number: LOADING 1, SUCCESS 2,
 * FAILED 3. A switch over Status can then branch on these numbers, and other constants read as 0.
 * Both tables are filled once, in the static initializer.
 */
package com.galdanor.miyin.search.status;

import com.galdanor.lib_business.vo.Status;

import kotlin.Metadata;

@Metadata
public final class StatusSwitchMap {
    /**
     * Sized by Status.values().length, so every ordinal is a valid index.
     */
    public static final int[] $SwitchMap$com$galdanor$lib_business$vo$Status = new int[Status.values().length];
    public static final int[] $SwitchMap$com$galdanor$lib_business$vo$Status$;

    static {
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.LOADING.ordinal()] = 1;
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.SUCCESS.ordinal()] = 2;
        $SwitchMap$com$galdanor$lib_business$vo$Status[Status.FAILED.ordinal()] = 3;
        $SwitchMap$com$galdanor$lib_business$vo$Status$ = new int[Status.values().length];
        $SwitchMap$com$galdanor$lib_business$vo$Status$[Status.LOADING.ordinal()] = 1;
        $SwitchMap$com$galdanor$lib_business$vo$Status$[Status.SUCCESS.ordinal()] = 2;
        $SwitchMap$com$galdanor$lib_business$vo$Status$[Status.FAILED.ordinal()] = 3;
    }
}
