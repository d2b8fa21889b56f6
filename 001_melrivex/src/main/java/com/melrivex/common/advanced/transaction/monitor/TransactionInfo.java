/*
 * Collects through setters the settings a transaction began with and renders them as one line of
 * text. Only setters are offered, so toString is the one way the values come back out.
 */
package com.melrivex.common.advanced.transaction.monitor;

import com.melrivex.common.advanced.type.ExecutionInfo;

import java.lang.reflect.Method;

/**
 * 事务信息: what a transaction interceptor began, handed to the transaction listener.
 */
public class TransactionInfo implements ExecutionInfo {

	private Method method;
	private Class<?> containerClass;
	private String containerName;
	private int propagation;
	private int isolation;
	private int timeout;

	/**
	 * Always null; transactions carry no code here.
	 */
	public String getCode() {
		return null;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public void setContainerClass(Class<?> containerClass) {
		this.containerClass = containerClass;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public void setPropagation(int propagation) {
		this.propagation = propagation;
	}

	public void setIsolation(int isolation) {
		this.isolation = isolation;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		// A null class or method prints as "null", and the name part is left out when no name was
		// set, e.g. "class=a.B, method=save, propagation=0, isolation=0, timeout=0".
		sb.append("class=").append(containerClass == null ? null : containerClass.getName());
		if (containerName != null)
			sb.append(", name=").append(containerName);
		sb.append(", method=").append(method == null ? null : method.getName());
		sb.append(", propagation=").append(propagation);
		sb.append(", isolation=").append(isolation);
		sb.append(", timeout=").append(timeout);
		return sb.toString();
	}

}
