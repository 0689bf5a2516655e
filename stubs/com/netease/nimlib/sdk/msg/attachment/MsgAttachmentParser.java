// Stand-in for the NetEase NIM SDK (not served): turns the JSON of a received custom attachment back into an attachment
// (registered with MsgService.registerCustomAttachmentParser).
package com.netease.nimlib.sdk.msg.attachment;

public interface MsgAttachmentParser {
    MsgAttachment parse(String attach);
}
