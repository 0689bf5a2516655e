// Stand-in for the NetEase NIM SDK (not served): which side of the anchor a history query reads.
package com.netease.nimlib.sdk.msg.model;

/**
 * Only QUERY_OLD here; the SDK also has QUERY_NEW.
 */
public enum QueryDirectionEnum {
    /** Messages before the anchor. */
    QUERY_OLD
}
