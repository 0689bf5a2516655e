// Stand-in for the NetEase NIM SDK (not served): the IM profile of an account (name, avatar, gender).
package com.netease.nimlib.sdk.uinfo.model;

import com.netease.nimlib.sdk.uinfo.constant.GenderEnum;

/**
 * A concrete class here, but in the NIM SDK NimUserInfo is an interface that also gives signature,
 * email, birthday, mobile and extension.
 */
public class NimUserInfo {
    private final String account;
    private final String name;
    private final String avatar;
    private final GenderEnum genderEnum;

    public NimUserInfo(String account, String name, String avatar, GenderEnum genderEnum) {
        this.account = account;
        this.name = name;
        this.avatar = avatar;
        this.genderEnum = genderEnum == null ? GenderEnum.UNKNOWN : genderEnum;
    }

    public String getAccount() {
        return account;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public GenderEnum getGenderEnum() {
        return genderEnum;
    }

    @Override
    public String toString() {
        return "NimUserInfo{" + account + ", name=" + name + "}";
    }
}
