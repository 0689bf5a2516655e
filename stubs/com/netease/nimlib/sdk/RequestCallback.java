// Stand-in for the NetEase NIM SDK (not served): the result callback of an asynchronous request.
// Called on the main thread: onSuccess for code 200, onFailed(code) otherwise, onException when the
// request threw.
package com.netease.nimlib.sdk;

public interface RequestCallback<T> {
    void onSuccess(T result);

    void onFailed(int code);

    void onException(Throwable exception);
}
