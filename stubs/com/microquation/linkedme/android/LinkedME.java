// Stand-in for the LinkedME deep-link SDK (com.microquation.linkedme), not served here: a deep-link
// service. No links are resolved here; the instance and its setting are kept only.
package com.microquation.linkedme.android;

import android.content.Context;

public class LinkedME {
    private static LinkedME instance;

    private final Context context;
    private boolean immediate = true;

    private LinkedME(Context context) {
        this.context = context;
    }

    public static synchronized LinkedME getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new LinkedME(app != null ? app : context);
        }
        return instance;
    }

    /** The instance made by getInstance(Context), or null before it. */
    public static synchronized LinkedME getInstance() {
        return instance;
    }

    public void setImmediate(boolean immediate) {
        this.immediate = immediate;
    }
}
