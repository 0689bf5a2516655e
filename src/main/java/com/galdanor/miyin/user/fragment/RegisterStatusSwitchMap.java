/*
 * Maps seven user Status constants by ordinal to case numbers 1 to 7: the three login states
 * first, then REGISTERING, REGISTERED, REGISTER_FAIL and PRINT_ERROR. Its numbers differ from
 * LoginStatusSwitchMap from 4 onward, so the two tables cannot be swapped. Unlisted constants such
 * as THIRD_LOGIN_FAIL read 0.
 */
package com.galdanor.miyin.user.fragment;

import com.galdanor.lib_business.user.vo.Status;

/**
 * Ordinal lookup table for switches over the login and register {@link Status}.
 */
public final class RegisterStatusSwitchMap {
    public static final int[] $SwitchMap$com$galdanor$lib_business$user$vo$Status = new int[Status.values().length];

    static {
        $SwitchMap$com$galdanor$lib_business$user$vo$Status[Status.LOGINING.ordinal()] = 1;
        $SwitchMap$com$galdanor$lib_business$user$vo$Status[Status.FAILED.ordinal()] = 2;
        $SwitchMap$com$galdanor$lib_business$user$vo$Status[Status.LOGINED.ordinal()] = 3;
        $SwitchMap$com$galdanor$lib_business$user$vo$Status[Status.REGISTERING.ordinal()] = 4;
        $SwitchMap$com$galdanor$lib_business$user$vo$Status[Status.REGISTERED.ordinal()] = 5;
        $SwitchMap$com$galdanor$lib_business$user$vo$Status[Status.REGISTER_FAIL.ordinal()] = 6;
        $SwitchMap$com$galdanor$lib_business$user$vo$Status[Status.PRINT_ERROR.ordinal()] = 7;
    }
}
