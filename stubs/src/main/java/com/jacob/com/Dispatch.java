/*
 * Stand-in for jacob's Dispatch (Microsoft Office over COM can't be had here): an Office object
 * of the stand-in, which answers the members the PDF converters call by name. The objects read
 * what they report (sheets, last cells, slides) from the document itself, and hand the PDF
 * export to LibreOffice (see Office).
 */
package com.jacob.com;

public class Dispatch {

	public static Variant call(Dispatch dispatch, String name, Object... args) {
		return new Variant(dispatch.invoke(name, args));
	}

	public static Variant get(Dispatch dispatch, String name) {
		return new Variant(dispatch.invoke(name, new Object[0]));
	}

	/**
	 * Answers a method or property of this object.
	 */
	protected Object invoke(String name, Object[] args) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + "." + name);
	}

	/**
	 * Empty here; jacob releases the COM object.
	 */
	public void safeRelease() {
	}
}
