/*
 * Configures Log4j 2 in fully asynchronous mode from an XML file. Caller arguments become JVM-wide
 * system properties, the config location is set as a file URI, and the async context selector is
 * named. The current logger context is then reconfigured, and these properties stay in force for
 * the whole process after the constructor returns.
 */
package com.melrivex.common.advanced.log.log4j2;

import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.advanced.log.LogProvider;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.StringUtil;
import com.melrivex.common.basic.util.SystemUtil;

import java.io.File;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.async.AsyncLoggerContextSelector;

public class Log4j2FullAsyncLogProvider implements LogProvider {
    public Log4j2FullAsyncLogProvider(String configFileName) {
        this(configFileName, null);
    }

    public Log4j2FullAsyncLogProvider(String configFileName, Map<String, String> args) {
        try {
            if (args != null) {
                //将参数设置为系统变量
                for (Map.Entry<String, String> entry : args.entrySet()) {
                    // Each entry overwrites any existing system property with the same key, and on
                    // Windows its backslashes become forward slashes before it is stored.
                    String value = entry.getValue();
                    if (SystemUtil.isWindows()) {
                        value = StringUtil.replace(value, "\\", "/");
                    }
                    System.setProperty(entry.getKey(), value);
                }
            }
            // toURI turns a relative name into an absolute file URI resolved against the working
            // directory.
            String path = new File(configFileName).toURI().toString();
            System.setProperty("log4j.configurationFile", path);  // 加载配置文件
            System.setProperty("Log4jContextSelector", AsyncLoggerContextSelector.class.getName());  // 启用全异步模式
            ((LoggerContext) LogManager.getContext(false)).reconfigure();  // 重新加载配置
        } catch (Exception e) {
            throw new SystemException(AdvancedExceptionCode.LOG_INIT_FAILED, e);
        }
    }
}
