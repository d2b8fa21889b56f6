package com.melrivex.common.advanced.sms;

/**
 * 发送状态: status 1 means sent; response is the gateway's reply, where it gives one.
 */
public class OutResult {
    private int status;
    /**
     * Null when built with the one-argument constructor.
     */
    private String response;

    public OutResult(int status) {
        this.status = status;
    }

    public OutResult(int status, String response) {
        this.status = status;
        this.response = response;
    }

    public int getStatus() {
        return status;
    }

    public String getResponse() {
        return response;
    }
}
