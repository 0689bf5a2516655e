// Stand-in for the NetEase NIM SDK (not served): a key/value pair (chat room queue element).
package com.netease.nimlib.sdk.util;

public class Entry<K, V> {
    public final K key;
    public final V value;

    public Entry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return "Entry{" + key + "=" + value + "}";
    }
}
