// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served): own code,
// written from the app's calls.
package com.scwang.smartrefresh.layout.api;

public interface RefreshFooter extends RefreshInternal {
    /** Show / leave the "no more data" state; returns whether the footer handles it. */
    boolean setNoMoreData(boolean noMoreData);
}
