// Stand-in for RxPermissions' Permission (com.tbruyelle.rxpermissions2, not served): own code.
// The answer for one permission, as requestEach emits it.
package com.tbruyelle.rxpermissions2;

/**
 * Unlike the library's Permission, this class does not override equals or hashCode, so two equal
 * answers compare by identity.
 */
public class Permission {
    public final String name;
    public final boolean granted;
    /** Denied, and the app should explain why it needs the permission before asking again. */
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }

    @Override
    public String toString() {
        return "Permission{name='" + name + "', granted=" + granted
                + ", shouldShowRequestPermissionRationale=" + shouldShowRequestPermissionRationale + '}';
    }
}
