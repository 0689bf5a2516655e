// Stand-in for the NetEase NIM UIKit (not served): answers questions about the logged-in account's contacts.
package com.netease.nim.uikit.api.model.contact;

public interface ContactProvider {
    boolean isMyFriend(String account);
}
