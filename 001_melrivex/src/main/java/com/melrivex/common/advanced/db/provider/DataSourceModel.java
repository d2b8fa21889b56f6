package com.melrivex.common.advanced.db.provider;

import com.melrivex.common.advanced.constant.AdvancedKey;
import com.melrivex.common.advanced.db.driver.Driver;
import com.melrivex.common.basic.util.AesUtil;
import com.melrivex.common.basic.util.Base64Util;
import com.melrivex.common.basic.util.StringUtil;
import com.melrivex.common.basic.util.XmlUtil;

import java.util.Map;
import java.util.Properties;

import org.dom4j.Element;

/**
 * 数据源配置
 * @deprecated
 */
@Deprecated
public class DataSourceModel {

	public static final String KEY_ID = "id";
	public static final String KEY_DRIVER_CLASS = "driver-class";
	public static final String KEY_URL = "url";
	public static final String KEY_USER = "user";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_MIN_POOL_SIZE = "min-pool-size";
	public static final String KEY_MAX_POOL_SIZE = "max-pool-size";
	public static final String KEY_TX_TIMEOUT = "transaction-timeout";
	public static final String KEY_TRANSLATE_SQL = "translate-sql";
	public static final String KEY_ENCRYPT_PASSWORD = "encrypt-password";

	private String id;
	private String driver;
	private String url;
	private String user;
	private String password;
	private int minPoolSize = -1;
	private int maxPoolSize = -1;
	private boolean translateSql = true;
	private boolean encryptPassword = false;

	/**
	 * 构造函数
	 */
	public DataSourceModel() {
		super();
	}

	/**
	 * 构造函数
	 * @param ds DataSourceModel
	 */
	public DataSourceModel(DataSourceModel ds) {
		super();
		this.id = ds.id;
		this.driver = ds.driver;
		this.url = ds.url;
		this.user = ds.user;
		this.password = ds.password;
		this.minPoolSize = ds.minPoolSize;
		this.maxPoolSize = ds.maxPoolSize;
		this.translateSql = ds.translateSql;
		this.encryptPassword = ds.encryptPassword;
	}

	/**
	 * 构造函数
	 * @param config XML配置
	 * @param args 替换参数
	 */
	public DataSourceModel(Element config, Map<String, String> args) {
		super();

		setId(config.elementText(KEY_ID));
		setDriver(config.elementText(KEY_DRIVER_CLASS));

		String url = config.elementText(KEY_URL).trim();
		url = StringUtil.formatByKey(url, args);
		setUrl(url);

		setUser(config.elementText(KEY_USER));
		setEncryptPassword(XmlUtil.getBoolean(config, KEY_ENCRYPT_PASSWORD, false));
		setDisplayPassword(config.elementText(KEY_PASSWORD));
		setMinPoolSize(XmlUtil.getInt(config, KEY_MIN_POOL_SIZE, 3));
		setMaxPoolSize(XmlUtil.getInt(config, KEY_MAX_POOL_SIZE, 100));
		setTranslateSql(XmlUtil.getBoolean(config, KEY_TRANSLATE_SQL, true));
	}

	/**
	 * 构造函数
	 * @param properties JDBC属性配置
	 */
	public DataSourceModel(Properties properties) {
		super();

		setId(properties.getProperty(KEY_ID));
		setDriver(properties.getProperty(KEY_DRIVER_CLASS));
		setUrl(properties.getProperty(KEY_URL));
		setUser(properties.getProperty(KEY_USER));
		setEncryptPassword(Boolean.parseBoolean(properties.getProperty(KEY_ENCRYPT_PASSWORD)));
		setDisplayPassword(properties.getProperty(KEY_PASSWORD));
	}

	/**
	 * 获取数据源ID
	 * @return 数据源ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * 设置数据源ID
	 * @param id 数据源ID
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 获取数据库驱动类名
	 * @return 数据库驱动类名
	 */
	public String getDriver() {
		return driver;
	}

	/**
	 * 获取数据库驱动类名
	 * @param translateSql 是否翻译SQL语句
	 * @return 数据库驱动类名
	 */
	public String getDriver(boolean translateSql) {
		String threadName = Thread.currentThread().getName();
		if (threadName != null && threadName.contains(".rptdesign")) {
			return Driver.class.getName();
		} else {
			return (translateSql) ? "com.melrivex.jeedsql.jdbc.Driver" : driver;
		}
	}

	/**
	 * 设置数据库驱动类名
	 * @param driver 数据库驱动类名
	 */
	public void setDriver(String driver) {
		this.driver = driver;
	}

	/**
	 * 获取数据库连接URL
	 * @return 数据库连接URL
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * 获取数据库连接URL
	 * @param translateSql 是否翻译SQL语句
	 * @return 数据库连接URL
	 */
	public String getUrl(boolean translateSql) {
		String threadName = Thread.currentThread().getName();
		if (threadName != null && threadName.contains(".rptdesign")) {
			return ((translateSql) ? "jdbc:wrapjsql" : "jdbc:wrapraw") + url.substring(4);
		} else {
			return (translateSql) ? "jdbc:jeedsql" + url.substring(4) : url;
		}
	}

	/**
	 * 获取数据库连接URL，并替换其中的参数
	 * @param args 替换参数
	 * @return 数据库连接URL
	 */
	public String getFormattedUrl(Map<String, String> args) {
		return StringUtil.formatByKey(url, args);
	}

	/**
	 * 设置数据库连接URL
	 * @param url 数据库连接URL
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * 获取数据库用户名
	 * @return 数据库用户名
	 */
	public String getUser() {
		return user;
	}

	/**
	 * 设置数据库用户名
	 * @param user 数据库用户名
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * 获取数据库连接密码
	 * @return 数据库连接密码
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * 设置数据库连接密码
	 * @param password 数据库连接密码
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * 获取用于显示的数据库连接密码，启用加密时返回Base64编码的密文
	 * @return 用于显示的数据库连接密码
	 */
	public String getDisplayPassword() {
		if (this.encryptPassword) {
			byte[] bytes = AesUtil.encrypt(AdvancedKey.DATASOURCE_PASSWORD_ENCRYPTION, password);
			return Base64Util.encode(bytes);
		} else {
			return password;
		}
	}

	/**
	 * 通过显示形式设置数据库连接密码，启用加密时先解密
	 * @param password 用于显示的数据库连接密码
	 */
	public void setDisplayPassword(String password) {
		if (this.encryptPassword) {
			byte[] bytes = Base64Util.decode(password);
			this.password = AesUtil.decryptToString(AdvancedKey.DATASOURCE_PASSWORD_ENCRYPTION, bytes);
		} else {
			this.password = password;
		}
	}

	/**
	 * 获取连接池最小连接数
	 * @return 连接池最小连接数
	 */
	public int getMinPoolSize() {
		return minPoolSize;
	}

	/**
	 * 设置连接池最小连接数
	 * @param minPoolSize 连接池最小连接数
	 */
	public void setMinPoolSize(int minPoolSize) {
		this.minPoolSize = minPoolSize;
	}

	/**
	 * 获取连接池最大连接数
	 * @return 连接池最大连接数
	 */
	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	/**
	 * 设置连接池最大连接数
	 * @param maxPoolSize 连接池最大连接数
	 */
	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}

	/**
	 * 是否翻译SQL语句
	 * @return 是否翻译SQL语句
	 */
	public boolean isTranslateSql() {
		return translateSql;
	}

	/**
	 * 设置是否翻译SQL语句
	 * @param translateSql 是否翻译SQL语句
	 */
	public void setTranslateSql(boolean translateSql) {
		this.translateSql = translateSql;
	}

	/**
	 * 是否加密密码
	 * @return 是否加密密码
	 */
	public boolean isEncryptPassword() {
		return encryptPassword;
	}

	/**
	 * 设置是否加密密码
	 * @param encryptPassword 是否加密密码
	 */
	public void setEncryptPassword(boolean encryptPassword) {
		this.encryptPassword = encryptPassword;
	}

}
