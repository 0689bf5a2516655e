// Stand-in for the NetEase NIM SDK (not served): a message (one-to-one or chat room).
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.util.Map;

/**
 * Far fewer methods than the SDK's IMMessage, which also has status, attach status and config.
 */
public interface IMMessage {
    String getUuid();

    /** The other account (one-to-one) or the room id (chat room). */
    String getSessionId();

    SessionTypeEnum getSessionType();

    MsgTypeEnum getMsgType();

    String getFromAccount();

    String getContent();

    void setContent(String content);

    MsgAttachment getAttachment();

    /** Send time in milliseconds. */
    long getTime();

    Map<String, Object> getRemoteExtension();

    void setRemoteExtension(Map<String, Object> remoteExtension);

    Map<String, Object> getLocalExtension();

    void setLocalExtension(Map<String, Object> localExtension);
}
