// Stand-in for the NetEase NIM SDK (not served): a video file attachment. The app only tests for the type; the in-process IM
// never produces one by itself.
package com.netease.nimlib.sdk.msg.attachment;

public class VideoAttachment extends FileAttachment {
}
