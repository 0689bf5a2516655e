// Stand-in for ARouter's NavigationCallback (com.alibaba.android.arouter, not usable on the JVM:
// see launcher/ARouter.java): own code.
package com.alibaba.android.arouter.facade.callback;

import com.alibaba.android.arouter.facade.Postcard;

public interface NavigationCallback {
    /** A route exists for the postcard's path. */
    void onFound(Postcard postcard);

    /** No route for the postcard's path. */
    void onLost(Postcard postcard);

    /** The target was started. */
    void onArrival(Postcard postcard);

    /** An interceptor stopped the navigation (this router has none). */
    void onInterrupt(Postcard postcard);
}
