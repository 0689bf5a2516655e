// Stand-in for MobSDK (com.mob), not served here: the base of the ShareSDK sign-in/share service.
// init keeps the application context, which ShareSDK's stand-in reads.
package com.mob;

import android.content.Context;

public class MobSDK {
    private static Context context;

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        MobSDK.context = app != null ? app : context;
    }

    /** The context given to init, or null before it. */
    public static synchronized Context getContext() {
        return context;
    }
}
