/*
 * Plain mutable holder for one incoming message: the sender's mobile, the text, the sub-port it
 * came in on and when it arrived. It has no logic, and every field stays null until set.
 */
package com.melrivex.common.advanced.sms;

import java.util.Date;

/**
 * 上行短信: a message a mobile sent back, handed to SmsCallback.
 */
public class InMessage {
    private String mobile;
    private String content;
    private String subPort;
    private Date receiveTime;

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

    public String getSubPort() {
        return subPort;
    }

    public void setSubPort(String subPort) {
        this.subPort = subPort;
    }

    public Date getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(Date receiveTime) {
        this.receiveTime = receiveTime;
    }
}
