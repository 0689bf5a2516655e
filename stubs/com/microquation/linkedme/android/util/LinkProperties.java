// Stand-in for the LinkedME deep-link SDK (com.microquation.linkedme), not served here: a deep-link
// service. The properties of an opened deep link, passed to the app as the "lmLinkProperties"
// Parcelable extra; nothing here creates one (a test may, with the constructor).
package com.microquation.linkedme.android.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class LinkProperties implements Parcelable {
    private final String channel;
    private final HashMap<String, String> controlParams;
    private final String lmLink;
    private final boolean lmNewUser;

    public LinkProperties(String channel, HashMap<String, String> controlParams, String lmLink, boolean lmNewUser) {
        this.channel = channel;
        this.controlParams = controlParams != null ? new HashMap<>(controlParams) : new HashMap<>();
        this.lmLink = lmLink;
        this.lmNewUser = lmNewUser;
    }

    @SuppressWarnings("unchecked")
    protected LinkProperties(Parcel in) {
        channel = in.readString();
        HashMap<String, String> params = (HashMap<String, String>) in.readSerializable();
        controlParams = params != null ? params : new HashMap<>();
        lmLink = in.readString();
        lmNewUser = in.readInt() != 0;
    }

    public String getChannel() {
        return channel;
    }

    public HashMap<String, String> getControlParams() {
        return controlParams;
    }

    public String getLMLink() {
        return lmLink;
    }

    public boolean isLMNewUser() {
        return lmNewUser;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(channel);
        dest.writeSerializable(controlParams);
        dest.writeString(lmLink);
        dest.writeInt(lmNewUser ? 1 : 0);
    }

    public static final Creator<LinkProperties> CREATOR = new Creator<LinkProperties>() {
        @Override
        public LinkProperties createFromParcel(Parcel in) {
            return new LinkProperties(in);
        }

        @Override
        public LinkProperties[] newArray(int size) {
            return new LinkProperties[size];
        }
    };
}
