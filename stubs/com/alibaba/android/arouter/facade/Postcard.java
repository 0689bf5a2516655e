// Stand-in for ARouter's Postcard (com.alibaba.android.arouter, not usable on the JVM: see
// launcher/ARouter.java): own code, with the members the app calls.
package com.alibaba.android.arouter.facade;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.alibaba.android.arouter.facade.callback.NavigationCallback;
import com.alibaba.android.arouter.launcher.ARouter;

public final class Postcard {

    private final String path;
    private final Uri uri;
    private final Bundle extras = new Bundle();
    private int flags;
    private Class<?> destination;

    public Postcard(String path, Uri uri) {
        this.path = path;
        this.uri = uri;
    }

    public String getPath() {
        return path;
    }

    public Uri getUri() {
        return uri;
    }

    public Bundle getExtras() {
        return extras;
    }

    public int getFlags() {
        return flags;
    }

    /** The activity the path leads to; null until the route is found. */
    public Class<?> getDestination() {
        return destination;
    }

    public void setDestination(Class<?> destination) {
        this.destination = destination;
    }

    public Postcard withString(String key, String value) {
        extras.putString(key, value);
        return this;
    }

    /** Intent flags of the started activity (replaces those set before). */
    public Postcard withFlags(int flags) {
        this.flags = flags;
        return this;
    }

    public Object navigation(Context context) {
        return navigation(context, null);
    }

    public Object navigation(Context context, NavigationCallback callback) {
        return ARouter.getInstance().navigation(context, this, -1, callback);
    }
}
