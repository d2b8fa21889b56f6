/*
 * Contract for execution details passed to listeners, exposing one code string.
 */
package com.melrivex.common.advanced.type;

public interface ExecutionInfo {
    public String getCode();
}
