// Stand-in for the NetEase NIM UIKit (not served): UIKit options.
package com.netease.nim.uikit.api;

public class UIKitOptions {
    /** Directory for the UIKit's cached files. */
    public String appCacheDir;
}
