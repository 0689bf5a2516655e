// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served): own code,
// written from the app's calls: handed to the header and footer in onInitialized.
package com.scwang.smartrefresh.layout.api;

public interface RefreshKernel {
    RefreshLayout getRefreshLayout();
}
