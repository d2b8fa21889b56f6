/*
 * Plain mutable holder for one delivery report: which message it concerns, the mobile, a status
 * code and when it arrived. Every field starts at 0 or null until set.
 */
package com.melrivex.common.advanced.sms;

import java.util.Date;

/**
 * 短信回执: the gateway's report on a sent message, handed to SmsCallback.
 */
public class Receipt {
    private long messageId;
    private String mobile;
    /**
     * Kept as the raw int; no status codes are defined here.
     */
    private int status;
    private Date receiveTime;

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(Date receiveTime) {
        this.receiveTime = receiveTime;
    }
}
