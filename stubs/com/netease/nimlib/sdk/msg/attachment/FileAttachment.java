// Stand-in for the NetEase NIM SDK (not served): the file attachment that audio, image and video attachments share. The app only tests
// for their types; the in-process IM never produces one by itself.
package com.netease.nimlib.sdk.msg.attachment;

import org.json.JSONException;
import org.json.JSONObject;

public class FileAttachment implements MsgAttachment {
    /**
     * Only url is kept here; the SDK's file attachment also carries size, md5 and name.
     */
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toJson(boolean send) {
        try {
            return new JSONObject().put("url", url == null ? JSONObject.NULL : url).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
