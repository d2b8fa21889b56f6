/*
 * Plain mutable holder for one outgoing message; each setter stores its value unchanged and no
 * field is checked. Until set, the ids, format and type are 0, wapPush is false and the rest are
 * null.
 */
package com.melrivex.common.advanced.sms;

import java.util.Date;

/**
 * 短信 to send: the fields a provider writes to its gateway.
 */
public class OutMessage {
    private long messageId;
    private long sourceId;
    private String mobile;
    private String content;
    private boolean wapPush;
    /**
     * Kept apart from wapPush; nothing here ties the two, so a URL can be set while wapPush is
     * false.
     */
    private String wapPushUrl;
    /**
     * Null unless set; this class never fills it in.
     */
    private Date sendTime;
    /**
     * Format and type are bare ints with no codes defined in this class; their meaning comes from
     * the code that fills and reads the message.
     */
    private int format;
    private int type;

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isWapPush() {
        return wapPush;
    }

    public void setWapPush(boolean wapPush) {
        this.wapPush = wapPush;
    }

    public String getWapPushUrl() {
        return wapPushUrl;
    }

    public void setWapPushUrl(String wapPushUrl) {
        this.wapPushUrl = wapPushUrl;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
