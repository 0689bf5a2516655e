// Stand-in for the NetEase NIM SDK (not served): the attachment of a custom or notification message.
// toJson(false) is what the in-process IM stores and hands to the registered parser on receipt.
package com.netease.nimlib.sdk.msg.attachment;

public interface MsgAttachment {
    String toJson(boolean send);
}
