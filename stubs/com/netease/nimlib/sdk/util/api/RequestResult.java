// Stand-in for the NetEase NIM SDK (not served): the result of NIMClient.syncRequest.
package com.netease.nimlib.sdk.util.api;

public class RequestResult<T> {
    /** 200 on success, otherwise the failure code. */
    public final int code;
    /** The answer (null on failure). */
    public final T data;
    /** Set when the request threw. */
    public final Throwable exception;

    public RequestResult(int code, T data, Throwable exception) {
        this.code = code;
        this.data = data;
        this.exception = exception;
    }
}
