// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served): own code,
// with the style the app's header and footer use.
package com.scwang.smartrefresh.layout.constant;

public enum SpinnerStyle {
    /** The header / footer moves with the content. */
    Translate
}
