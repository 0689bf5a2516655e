// Stand-in for the NetEase NIM SDK (not served): a request handle whose callback can be cancelled.
package com.netease.nimlib.sdk;

/**
 * Adds abort to a request handle.
 */
public interface AbortableFuture<T> extends InvocationFuture<T> {
    /** Drops the callback if it has not been delivered yet; returns true if something was dropped. */
    boolean abort();
}
