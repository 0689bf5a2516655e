// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served): own code,
// written from the app's calls.
package com.scwang.smartrefresh.layout.api;

import android.content.Context;

public interface DefaultRefreshHeaderCreator {
    RefreshHeader createRefreshHeader(Context context, RefreshLayout layout);
}
