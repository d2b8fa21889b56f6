package com.melrivex.common.advanced.redis.type;

/**
 * The outcome of a compare-and-set: whether it was applied, and the value it found.
 */
public class CasResult<T> {
	private final boolean success;
	/**
	 * Found by the check in both outcomes; after a failure it is the current value, to retry the
	 * compare with.
	 */
	private final T value;

	public CasResult(boolean success, T value) {
		this.success = success;
		this.value = value;
	}

	public boolean isSuccess() {
		return success;
	}

	/**
	 * The value found before the operation; null when there was none.
	 */
	public T getValue() {
		return value;
	}

	public String toString() {
		return "CasResult(success=" + success + ", value=" + value + ")";
	}
}
