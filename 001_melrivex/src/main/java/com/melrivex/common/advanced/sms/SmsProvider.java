package com.melrivex.common.advanced.sms;

/**
 * 短信处理接口
 */
public interface SmsProvider {
    /**
     * 发送短信
     *
     * @param msg 短信信息
     * @return 发送状态
     */
    OutResult sendMessage(OutMessage msg);
}
