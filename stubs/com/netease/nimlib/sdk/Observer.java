// Stand-in for the NetEase NIM SDK (not served): the observer interface of the in-process IM.
// Observers registered with observeXxx(observer, true) get onEvent on the main thread.
package com.netease.nimlib.sdk;

public interface Observer<T> {
    void onEvent(T t);
}
