/*
 * Three independent flags for DataSourceConfigManager_New's save: encryptFile wraps the whole
 * file, encryptText encrypts every text value, and encryptPassword encrypts only password values.
 * All start false, which gives plain XML.
 */
package com.melrivex.common.advanced.db.config;

public class SecurityOptions {
	private boolean encryptFile = false;
	private boolean encryptText = false;
	private boolean encryptPassword = false;

	@Override
	public SecurityOptions clone() {
		SecurityOptions options = new SecurityOptions();
		options.encryptFile = encryptFile;
		options.encryptText = encryptText;
		options.encryptPassword = encryptPassword;
		return options;
	}

	public boolean isEncryptFile() {
		return encryptFile;
	}

	public void setEncryptFile(boolean encryptFile) {
		this.encryptFile = encryptFile;
	}

	public boolean isEncryptText() {
		return encryptText;
	}

	public void setEncryptText(boolean encryptText) {
		this.encryptText = encryptText;
	}

	public boolean isEncryptPassword() {
		return encryptPassword;
	}

	public void setEncryptPassword(boolean encryptPassword) {
		this.encryptPassword = encryptPassword;
	}
}
