/*
 * Describes one data source: id, driver, URL, user, password, pool sizes, isolation level and
 * flags. An item is built from an XML datasource element or from Properties, or copied, and
 * toElement writes it back. The URL is kept both as written and as expanded with a context map.
 * The password is kept in clear, and its display form is Base64 AES text when encryptPassword is
 * set.
 */
package com.melrivex.common.advanced.db.config;

import com.melrivex.common.advanced.constant.AdvancedKey;
import com.melrivex.common.advanced.transaction.annotation.Isolation;
import com.melrivex.common.basic.util.AesUtil;
import com.melrivex.common.basic.util.Base64Util;
import com.melrivex.common.basic.util.StringUtil;
import com.melrivex.common.basic.util.XmlUtil;

import java.util.Map;
import java.util.Properties;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DataSourceItem {
	public static final String KEY_ID = "id";
	public static final String KEY_DRIVER_CLASS = "driver-class";
	public static final String KEY_URL = "url";
	public static final String KEY_USER = "user";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_MIN_POOL_SIZE = "min-pool-size";
	public static final String KEY_MAX_POOL_SIZE = "max-pool-size";
	public static final String KEY_DEFAULT_ISOLATION_LEVEL = "default-isolation-level";
	public static final String KEY_READONLY = "readonly";
	public static final String KEY_TRANSLATE_SQL = "translate-sql";
	public static final String KEY_ENCRYPT_PASSWORD = "encrypt-password";

	private String id;
	private String driver;
	private String url;
	/**
	 * The unexpanded URL as written in the file, while url holds the context-expanded value.
	 */
	private String displayUrl;
	private String user;
	private String password;
	/**
	 * -1 here means unset. Only the XML constructor supplies the defaults 3 and 100.
	 */
	private int minPoolSize = -1;
	private int maxPoolSize = -1;
	private int defaultIsolationLevel = Isolation.READ_UNCOMMITTED;
	private boolean readOnly = false;
	private boolean translateSql = true;
	private boolean encryptPassword = false;

	public DataSourceItem() {
	}

	public DataSourceItem(DataSourceItem ds) {
		this.id = ds.id;
		this.driver = ds.driver;
		this.url = ds.url;
		this.displayUrl = ds.displayUrl;
		this.user = ds.user;
		this.password = ds.password;
		this.minPoolSize = ds.minPoolSize;
		this.maxPoolSize = ds.maxPoolSize;
		this.defaultIsolationLevel = ds.defaultIsolationLevel;
		this.readOnly = ds.readOnly;
		this.translateSql = ds.translateSql;
		this.encryptPassword = ds.encryptPassword;
	}

	/**
	 * setEncryptPassword must run before setDisplayPassword, because the flag decides whether the
	 * text is decrypted. A missing url element makes trim throw. The isolation level stays
	 * READ_UNCOMMITTED unless its element has text.
	 */
	public DataSourceItem(Element config, Map<String, String> context) {
		setId(config.elementText(KEY_ID));
		setDriver(config.elementText(KEY_DRIVER_CLASS));
		setDisplayUrl(config.elementText(KEY_URL).trim(), context);
		setUser(config.elementText(KEY_USER));
		setEncryptPassword(XmlUtil.getBoolean(config, KEY_ENCRYPT_PASSWORD, false));
		setDisplayPassword(config.elementText(KEY_PASSWORD));
		setMinPoolSize(XmlUtil.getInt(config, KEY_MIN_POOL_SIZE, 3));
		setMaxPoolSize(XmlUtil.getInt(config, KEY_MAX_POOL_SIZE, 100));
		setReadOnly(XmlUtil.getBoolean(config, KEY_READONLY, false));
		setTranslateSql(XmlUtil.getBoolean(config, KEY_TRANSLATE_SQL, true));
		if (!XmlUtil.isEmpty(config, KEY_DEFAULT_ISOLATION_LEVEL))
			this.defaultIsolationLevel = Isolation.parse(config.elementText(KEY_DEFAULT_ISOLATION_LEVEL));
	}

	/**
	 * Only id, driver, URL, user and password are read. Pool sizes stay -1, and the URL is used
	 * without expansion. A missing encrypt-password property parses as false.
	 */
	public DataSourceItem(Properties properties) {
		setId(properties.getProperty(KEY_ID));
		setDriver(properties.getProperty(KEY_DRIVER_CLASS));
		setUrl(properties.getProperty(KEY_URL));
		setUser(properties.getProperty(KEY_USER));
		setEncryptPassword(Boolean.parseBoolean(properties.getProperty(KEY_ENCRYPT_PASSWORD)));
		setDisplayPassword(properties.getProperty(KEY_PASSWORD));
	}

	@Override
	public DataSourceItem clone() {
		return new DataSourceItem(this);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDriver() {
		return driver;
	}

	/**
	 * With true, the stored driver is ignored and a fixed driver class is returned, paired with
	 * the URL that getUrl(true) builds.
	 */
	public String getDriver(boolean translateSql) {
		return translateSql ? "com.melrivex.jeedsql.jdbc.Driver" : driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getUrl() {
		return url;
	}

	public String getUrl(boolean translateSql) {
		return translateSql ? "jdbc:jeedsql:" + url.substring(5) : url;
	}

	/**
	 * Both forms get the same text, so a save writes it back unchanged.
	 */
	public void setUrl(String url) {
		this.url = url;
		this.displayUrl = url;
	}

	public String getDisplayUrl() {
		return displayUrl;
	}

	public void setDisplayUrl(String displayUrl, Map<String, String> context) {
		this.displayUrl = displayUrl;
		this.url = StringUtil.formatByKey(displayUrl, context);
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Gives the XML form: Base64 of the password encrypted with
	 * AdvancedKey.DATASOURCE_PASSWORD_ENCRYPTION when the flag is set, else the clear password.
	 */
	public String getDisplayPassword() {
		if (encryptPassword) {
			byte[] bytes = AesUtil.encrypt(AdvancedKey.DATASOURCE_PASSWORD_ENCRYPTION, password);
			return Base64Util.encode(bytes);
		}
		return password;
	}

	/**
	 * The inverse of getDisplayPassword, so set encryptPassword first. With the flag set, the
	 * input must be Base64 text encrypted under that key.
	 */
	public void setDisplayPassword(String password) {
		if (encryptPassword) {
			byte[] bytes = Base64Util.decode(password);
			this.password = AesUtil.decryptToString(AdvancedKey.DATASOURCE_PASSWORD_ENCRYPTION, bytes);
		} else
			this.password = password;
	}

	public int getMinPoolSize() {
		return minPoolSize;
	}

	public void setMinPoolSize(int minPoolSize) {
		this.minPoolSize = minPoolSize;
	}

	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isTranslateSql() {
		return translateSql;
	}

	public void setTranslateSql(boolean translateSql) {
		this.translateSql = translateSql;
	}

	public boolean isEncryptPassword() {
		return encryptPassword;
	}

	/**
	 * Only the output of getDisplayPassword and toElement changes; the password stays stored in
	 * clear.
	 */
	public void setEncryptPassword(boolean encryptPassword) {
		this.encryptPassword = encryptPassword;
	}

	public int getDefaultIsolationLevel() {
		return defaultIsolationLevel;
	}

	public void setDefaultIsolationLevel(int defaultIsolationLevel) {
		this.defaultIsolationLevel = defaultIsolationLevel;
	}

	/**
	 * Writes every field under the names the XML constructor reads. It uses displayUrl and the
	 * display password, so the output can be parsed back.
	 */
	public Element toElement() {
		Element elem = DocumentHelper.createElement("datasource");
		elem.addElement(KEY_ID).setText(id);
		elem.addElement(KEY_DRIVER_CLASS).setText(driver);
		elem.addElement(KEY_URL).setText(displayUrl);
		elem.addElement(KEY_USER).setText(user);
		elem.addElement(KEY_PASSWORD).setText(getDisplayPassword());
		elem.addElement(KEY_MIN_POOL_SIZE).setText(Integer.toString(minPoolSize));
		elem.addElement(KEY_MAX_POOL_SIZE).setText(Integer.toString(maxPoolSize));
		elem.addElement(KEY_DEFAULT_ISOLATION_LEVEL).setText(Isolation.toString(defaultIsolationLevel));
		elem.addElement(KEY_READONLY).setText(Boolean.toString(readOnly));
		elem.addElement(KEY_TRANSLATE_SQL).setText(Boolean.toString(translateSql));
		elem.addElement(KEY_ENCRYPT_PASSWORD).setText(Boolean.toString(encryptPassword));
		return elem;
	}
}
