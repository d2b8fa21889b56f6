/*
 * Stand-in for jacob's ActiveXComponent (Microsoft Office over COM can't be had here): the
 * application object of Word, Excel or PowerPoint, as the Office stand-in plays them.
 */
package com.jacob.activeX;

import com.jacob.com.Dispatch;
import com.jacob.com.Office;
import com.jacob.com.Variant;

public class ActiveXComponent extends Dispatch {

	private final Dispatch application;

	public ActiveXComponent(String programId) {
		// Calls Set plus the name; jacob puts the property instead.
		this.application = Office.application(programId);
	}

	public Variant getProperty(String name) {
		return Dispatch.get(application, name);
	}

	public void setProperty(String name, Object value) {
		Dispatch.call(application, "Set" + name, value);
	}

	@Override
	protected Object invoke(String name, Object[] args) {
		return Office.invoke(application, name, args);
	}
}
