package com.melrivex.common.advanced.type;

/**
 * Callers pass the serial from onBegin to exactly one of onSuccess or onError so implementations
 * can match events.
 */
public interface ExecutionListener<T extends ExecutionInfo> {

    /**
     * 在执行的开始事件
     * 
     * @param info 执行信息
     * @return 执行的序列号
     */
    long onBegin(T info);

    /**
     * 执行成功事件
     * 
     * @param serial 执行的序列号
     */
    void onSuccess(long serial);

    /**
     * 执行失败事件
     * 
     * @param serial 执行的序列号
     * @param t 异常信息
     */
    void onError(long serial, Throwable t);
}
