/*
 * Creates and holds a single log provider chosen by class name. initialize checks that the
 * configuration file exists, finds a constructor taking (String, Map) and builds the provider with
 * the file name and args. setLogProvider replaces the provider directly, and getLogProvider
 * returns null until one of the two has run.
 */
package com.melrivex.common.advanced.log;

import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.FileUtil;
import com.melrivex.common.basic.util.ReflectUtil;

import java.lang.reflect.Constructor;
import java.util.Map;

public class LogHome
{
	private static LogProvider provider;

	public static void initialize(String className, String fileName, Map<String, String> args)
	{
		System.out.printf("Initialize log: class=%s, file=%s\n", className, fileName);
		if (!FileUtil.fileExists(fileName))
			throw new SystemException(AdvancedExceptionCode.LOG_CONFIG_FILE_NOT_EXIST, fileName);

		// Lookup and construction failures map to different codes, so a bad class name is told
		// apart from a provider whose own setup failed.
		Constructor<? extends LogProvider> constructor = null;
		try
		{
			Class<? extends LogProvider> cls = ReflectUtil.getClass(className);
			Class<?>[] paramTypes = new Class<?>[] { String.class, Map.class };
			constructor = ReflectUtil.getConstructor(cls, paramTypes);
		}
		catch (Exception e)
		{
			throw new SystemException(AdvancedExceptionCode.LOG_PROVIDER_INVALID, e, className);
		}

		try
		{
			// On failure the previous provider, if any, stays in place.
			provider = ReflectUtil.newInstance(constructor, fileName, args);
		}
		catch (Exception e)
		{
			throw new SystemException(AdvancedExceptionCode.LOG_INIT_FAILED, e);
		}
	}

	public static LogProvider getLogProvider()
	{
		return provider;
	}

	public static void setLogProvider(LogProvider provider)
	{
		LogHome.provider = provider;
	}
}
