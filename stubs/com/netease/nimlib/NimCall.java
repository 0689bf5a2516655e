// Stand-in for the NetEase NIM SDK (not served): the future of a request that has already run.
// The in-process IM answers at once: the result is fixed when the future is made. setCallback
// posts it to the main Looper (onSuccess for 200, onException when it threw, onFailed otherwise);
// NIMClient.syncRequest reads it directly on the calling thread.
package com.netease.nimlib;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.util.api.RequestResult;

import java.util.concurrent.Callable;

/**
 * run fixes the outcome once; toResult returns it as a RequestResult, and setCallback replays it
 * on the main thread unless it was aborted first.
 */
public final class NimCall<T> implements AbortableFuture<T> {
    /** Failure raised inside an operation: its code becomes the request's result code. */
    public static final class Failure extends RuntimeException {
        public final int code;

        public Failure(int code, String message) {
            super(message + " (code " + code + ")");
            this.code = code;
        }
    }

    private final int code;
    private final T data;
    private final Throwable exception;
    private volatile boolean aborted;

    private NimCall(int code, T data, Throwable exception) {
        this.code = code;
        this.data = data;
        this.exception = exception;
    }

    /** Runs op now: its value answers 200, a Failure answers its code, anything else thrown is the exception. */
    public static <T> NimCall<T> run(Callable<T> op) {
        try {
            return new NimCall<>(200, op.call(), null);
        } catch (Failure f) {
            return new NimCall<>(f.code, null, null);
        } catch (Throwable t) {
            return new NimCall<>(1000, null, t);
        }
    }

    public RequestResult<T> toResult() {
        return new RequestResult<>(code, data, exception);
    }

    @Override
    public void setCallback(final RequestCallback<T> callback) {
        if (callback == null) {
            return;
        }
        Events.post(new Runnable() {
            @Override
            public void run() {
                if (aborted) {
                    return;
                }
                if (code == 200) {
                    callback.onSuccess(data);
                } else if (exception != null) {
                    callback.onException(exception);
                } else {
                    callback.onFailed(code);
                }
            }
        });
    }

    @Override
    public boolean abort() {
        // Only the queued callback is stopped because the operation has already finished, unlike
        // the NIM SDK, where abort can cancel a transfer that is still in progress.
        boolean was = !aborted;
        aborted = true;
        return was;
    }
}
