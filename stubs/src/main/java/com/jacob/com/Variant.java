/*
 * Stand-in for jacob's Variant (Microsoft Office over COM can't be had here): a value an Office
 * stand-in object answers with.
 */
package com.jacob.com;

public class Variant {
	private final Object value;

	public Variant(Object value) {
		this.value = value;
	}

	public Dispatch toDispatch() {
		return (Dispatch) value;
	}

	public int getInt() {
		return ((Number) value).intValue();
	}

	@Override
	public String toString() {
		return value == null ? "" : value.toString();
	}
}
