// Stand-in for the NetEase NIM SDK (not served): the handle of a request made to the in-process IM.
// The request has already run when the future is returned; setCallback delivers its result on the
// main thread, NIMClient.syncRequest hands it back on the calling thread.
package com.netease.nimlib.sdk;

/**
 * A request handle that takes one result callback.
 */
public interface InvocationFuture<T> {
    void setCallback(RequestCallback<T> callback);
}
