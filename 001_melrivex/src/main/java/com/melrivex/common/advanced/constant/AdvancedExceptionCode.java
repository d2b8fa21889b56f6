/*
 * Defines string codes for errors in the advanced layer's AOP, cache, database, MongoDB,
 * ElasticSearch, log and SMS parts. A static block pairs each code with an English message
 * template and passes the map to DefaultMessageLoader.addMessages. Callers such as
 * RedisCacheProvider throw SystemException with one of these codes. Codes follow the form
 * Advanced.<group>.<name>, and templates mark variable parts with ${n}.
 */
package com.melrivex.common.advanced.constant;

import com.melrivex.common.basic.exception.DefaultMessageLoader;

import java.util.HashMap;
import java.util.Map;

public class AdvancedExceptionCode {

	/**
	 * Because each value comes from a toString() call, these fields are not compile-time
	 * constants. Reading any of them from another class therefore initializes this class and runs
	 * the static block, whereas a plain literal would be copied into the caller and that read
	 * would not add the messages.
	 */
	public static final String AOP_ABSTRACT_METHOD_IN_CLASS = "Advanced.Aop.AbstractMethodInClass".toString();
	public static final String AOP_CGLIB_UNEXPECTED_INTERCEPTOR = "Advanced.Aop.CglibUnexpectedInterceptor".toString();

	/**
	 * Cache, database transaction, log and SMS each have a ConfigFileNotExist, ProviderInvalid and
	 * InitFailed trio with matching texts: the first names the file as ${0}, the second the class,
	 * and the third has no placeholder.
	 */
	public static final String CACHE_CONFIG_FILE_NOT_EXIST = "Advanced.Cache.ConfigFileNotExist".toString();
	public static final String CACHE_PROVIDER_INVALID = "Advanced.Cache.ProviderInvalid".toString();
	public static final String CACHE_INIT_FAILED = "Advanced.Cache.InitFailed".toString();
	public static final String CACHE_ARGUMENT_INDEX_OUTOFBOUND = "Advanced.Cache.ArgumentIndexOutOfBound".toString();
	public static final String CACHE_QUOTE_NOT_MATCH = "Advanced.Cache.QuoteNotMatch".toString();
	public static final String CACHE_DYNAMIC_PART_INVALID = "Advanced.Cache.DynamicPartInvalid".toString();
	public static final String CACHE_FIELD_NOT_EXIST = "Advanced.Cache.FieldNotExist".toString();
	public static final String CACHE_METHOD_NOT_EXIST = "Advanced.Cache.MethodNotExist".toString();
	public static final String CACHE_THREAD_WITH_REGION = "Advanced.Cache.ThreadWithRegion".toString();
	
	public static final String DB_ERROR = "Advanced.Db.Error".toString();
	public static final String DB_TRANSACTION_CONFIG_FILE_NOT_EXIST = "Advanced.Db.TransactionConfigFileNotExist".toString();
	public static final String DB_TRANSACTION_PROVIDER_INVALID = "Advanced.Db.TransactionProviderInvalid".toString();
	public static final String DB_TRANSACTION_INIT_FAILED = "Advanced.Db.TransactionInitFailed".toString();
	public static final String DB_TRANSACTION_UNEXPECTED = "Advanced.Db.TransactionUnexpected".toString();
	public static final String DB_TRANSACTION_MANDATORY = "Advanced.Db.TransactionMandatory".toString();
	public static final String DB_TRANSACTION_ROLLBACK = "Advanced.Db.TransactionRollback".toString();
	public static final String DB_DATASOURCE_ERROR = "Advanced.Db.DataSourceError".toString();
	public static final String DB_GET_CONNECTION_FAILED = "Advanced.Db.GetConnectionFailed".toString();
	public static final String DB_INVALID_ISOLATION_TEXT = "Advanced.Db.InvalidIsolationText".toString();
	public static final String DB_SQLTYPE_UNSUPPORTED = "Advanced.Db.SqlTypeUnsupported".toString();
	public static final String DB_DATASET_INDEX_OUTOFBOUND = "Advanced.Db.DataSetIndexOutOfBound".toString();
	public static final String DB_DATASET_PAGEINDEX_OUTOFBOUND = "Advanced.Db.DataSetPageIndexOutOfBound".toString();
	public static final String DB_SET_NULL = "Advanced.Db.SetNull".toString();
	
	/**
	 * MongoDB and ElasticSearch share a different trio, InitFailed, HomeNotInitialized and
	 * DataSourceNotExist, the last naming the data source as ${0}.
	 */
	public static final String MONGODB_INIT_FAILED = "Advanced.MongoDb.InitFailed".toString();
	public static final String MONGODB_HOME_NOT_INITIALIZED = "Advanced.MongoDb.HomeNotInitialized".toString();
	public static final String MONGODB_DATASOURCE_NOT_EXIST = "Advanced.MongoDb.DataSourceNotExist".toString();
	
	public static final String ES_INIT_FAILED = "Advanced.ElasticSearch.InitFailed".toString();
	public static final String ES_HOME_NOT_INITIALIZED = "Advanced.ElasticSearch.HomeNotInitialized".toString();
	public static final String ES_DATASOURCE_NOT_EXIST = "Advanced.ElasticSearch.DataSourceNotExist".toString();
	
	public static final String LOG_CONFIG_FILE_NOT_EXIST = "Advanced.Log.ConfigFileNotExist".toString();
	public static final String LOG_PROVIDER_INVALID = "Advanced.Log.ProviderInvalid".toString();
	public static final String LOG_INIT_FAILED = "Advanced.Log.InitFailed".toString();
	
	public static final String SMS_CONFIG_FILE_NOT_EXIST = "Advanced.Sms.ConfigFileNotExist".toString();
	public static final String SMS_PROVIDER_INVALID = "Advanced.Sms.ProviderInvalid".toString();
	public static final String SMS_INIT_FAILED = "Advanced.Sms.InitFailed".toString();

	static{
		// A HashMap works here because every code string is distinct, so no put replaces an
		// earlier message; a new code repeating an existing string would silently keep only the
		// later text.
		Map<String, String> map = new HashMap<String, String>();
		// Both AOP templates name the method as ${0}.
		map.put(AOP_ABSTRACT_METHOD_IN_CLASS, "Method '${0}' cannot be abstract: abstract method is not allowed in delegated class.");
		map.put(AOP_CGLIB_UNEXPECTED_INTERCEPTOR, "Cannot apply interceptor annotation to method '${0}':  when using CGLIB to generate proxy, interceptor annotation can only be applied to 'public' or 'protected' instance method, and the method cannot be declared 'final'.");

		map.put(CACHE_CONFIG_FILE_NOT_EXIST, "Cache configuration file '${0}' does not exist.");
		map.put(CACHE_PROVIDER_INVALID, "Cache provider class '${0}' is not valid.");
		map.put(CACHE_INIT_FAILED, "Cache initialization failed, please check related configurations.");
		// The six cache-annotation templates from here through ThreadWithRegion name the annotated
		// method as ${0}, with any further details in ${1} and ${2}.
		map.put(CACHE_ARGUMENT_INDEX_OUTOFBOUND, "Index out of bound in cache annotation of method '${0}': '${1}'.");
		map.put(CACHE_QUOTE_NOT_MATCH, "Angle brackets do not match in cache annotation of method '${0}'.");
		// Placeholder numbers are indexes, not order of appearance: here ${1} comes before ${0} in
		// the text.
		map.put(CACHE_DYNAMIC_PART_INVALID, "Cannot process '${1}' in cache annotation of method '${0}'.");
		// ${1} is the class searched and ${2} the missing property; the missing-method template
		// below uses the same order.
		map.put(CACHE_FIELD_NOT_EXIST, "Cache annotation error in method '${0}': no property '${2}' exist in class '${1}'.");
		map.put(CACHE_METHOD_NOT_EXIST, "Cache annotation error in method '${0}': no method '${2}' without arguments exist in class '${1}'.");
		map.put(CACHE_THREAD_WITH_REGION, "Cache annotation error in method '${0}': cannot specify region for thread level cache.");
		
		// Several DB templates, this one and GetConnectionFailed among them, take no placeholders
		// at all.
		map.put(DB_ERROR, "Database operation error.");
		map.put(DB_TRANSACTION_CONFIG_FILE_NOT_EXIST, "Transaction configuration file '${0}' does not exist.");
		map.put(DB_TRANSACTION_PROVIDER_INVALID, "Transaction provider class '${0}' is not valid.");
		map.put(DB_TRANSACTION_INIT_FAILED, "Transaction initialization failed, please check related configurations.");
		// The two propagation templates mirror each other: NEVER forbids a call inside a
		// transaction and MANDATORY a call outside one, both naming the method as ${0}.
		map.put(DB_TRANSACTION_UNEXPECTED, "Method '${0}' cannot be called in transaction because the propagation behavior is NEVER.");
		map.put(DB_TRANSACTION_MANDATORY, "Method '${0}' cannot be called out of transaction because the propagation behavior is MANDATORY.");
		map.put(DB_TRANSACTION_ROLLBACK, "Your operation is canceled because of long waiting.");
		map.put(DB_DATASOURCE_ERROR, "DataSource operation error, please check related configurations.");
		map.put(DB_GET_CONNECTION_FAILED, "Cannot get database connection.");
		// The text for this code reports an inaccessible field '${1}' of class '${0}', with the
		// class first.
		map.put(DB_INVALID_ISOLATION_TEXT, "Cannot access field '${1}' of class '${0}'.");
		// Takes the SQL type as ${0} and the offending value as ${1}.
		map.put(DB_SQLTYPE_UNSUPPORTED, "SQL type '${0}' is not supported. (value: ${1})");
		// The row and page index templates each take only the index, as ${0}.
		map.put(DB_DATASET_INDEX_OUTOFBOUND, "DataSet row index out of bound: '${0}'.");
		map.put(DB_DATASET_PAGEINDEX_OUTOFBOUND, "DataSet page index out of bound: '${0}'.");
		map.put(DB_SET_NULL, "Error occurs when set null value: column type not supported or invalid index.");
		
		map.put(MONGODB_INIT_FAILED, "MongoDB initialization failed.");
		map.put(MONGODB_HOME_NOT_INITIALIZED, "MongoHome is not initialized.");
		map.put(MONGODB_DATASOURCE_NOT_EXIST, "MongoDB datasource '${0}' does not exist.");
		
		map.put(ES_INIT_FAILED, "ElasticSearch initialization failed.");
		map.put(ES_HOME_NOT_INITIALIZED, "ElasticHome is not initialized.");
		map.put(ES_DATASOURCE_NOT_EXIST, "ElasticSearch datasource '${0}' does not exist.");
		
		map.put(LOG_CONFIG_FILE_NOT_EXIST, "Log configuration file '${0}' does not exist.");
		map.put(LOG_PROVIDER_INVALID, "Log provider class '${0}' is not valid.");
		map.put(LOG_INIT_FAILED, "Log initialization failed, please check related configurations.");
		
		map.put(SMS_CONFIG_FILE_NOT_EXIST, "SMS configuration file '${0}' does not exist.");
		map.put(SMS_PROVIDER_INVALID, "SMS provider class '${0}' is not valid.");
		map.put(SMS_INIT_FAILED, "SMS initialization failed, please check related configurations.");
		
		// Runs after every entry is in the map, so the loader receives the complete set in one
		// call.
		DefaultMessageLoader.addMessages(map);
	}
	
}
