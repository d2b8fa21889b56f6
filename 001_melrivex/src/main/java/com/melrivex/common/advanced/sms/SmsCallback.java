package com.melrivex.common.advanced.sms;

/**
 * 短信回调接口
 */
public interface SmsCallback {
    /**
     * 收到上行短信时的回调函数
     *
     * @param msg 上行短信信息
     */
    void onReceiveMessage(InMessage msg);

    /**
     * 收到短信回执时的回调函数
     *
     * @param receipt 回执信息
     */
    void onReceiveReceipt(Receipt receipt);
}
