/*
 * Maps the login-flow Status constants by ordinal to case numbers 1 to 6: LOGINING, FAILED and
 * LOGINED first, then THIRD_LOGIN_FAIL, THIRD_LOGIN_CANCEL and THIRD_LOGIN_NO_INSTALL. Constants
 * not listed, such as REGISTERING, stay at 0.
 */
package com.galdanor.miyin.user.fragment;

import com.galdanor.lib_business.user.vo.Status;

/**
 * Ordinal lookup table for switches over the login {@link Status}.
 */
public final class LoginStatusSwitchMap {
    /**
     * Has one slot per constant, indexed by ordinal().
     */
    public static final int[] $SwitchMap$com$galdanor$lib_business$user$vo$Status = new int[Status.values().length];

    static {
        $SwitchMap$com$galdanor$lib_business$user$vo$Status[Status.LOGINING.ordinal()] = 1;
        $SwitchMap$com$galdanor$lib_business$user$vo$Status[Status.FAILED.ordinal()] = 2;
        $SwitchMap$com$galdanor$lib_business$user$vo$Status[Status.LOGINED.ordinal()] = 3;
        $SwitchMap$com$galdanor$lib_business$user$vo$Status[Status.THIRD_LOGIN_FAIL.ordinal()] = 4;
        $SwitchMap$com$galdanor$lib_business$user$vo$Status[Status.THIRD_LOGIN_CANCEL.ordinal()] = 5;
        $SwitchMap$com$galdanor$lib_business$user$vo$Status[Status.THIRD_LOGIN_NO_INSTALL.ordinal()] = 6;
    }
}
