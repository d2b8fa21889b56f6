/*
 * Configures Log4j 2 in ordinary mode from an XML file, following the same steps as the fully
 * async provider except that it clears the context selector property instead of setting it. Caller
 * arguments are stored as system properties first, then the configuration location is set and the
 * current logger context is reconfigured.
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

public class Log4j2LogProvider implements LogProvider {
    public Log4j2LogProvider(String configFileName) {
        this(configFileName, null);
    }

    public Log4j2LogProvider(String configFileName, Map<String, String> args) {
        try {
            if (args != null) {
                //将参数设置为系统变量
                for (Map.Entry<String, String> entry : args.entrySet()) {
                    String value = entry.getValue();
                    if (SystemUtil.isWindows()) {
                        value = StringUtil.replace(value, "\\", "/");
                    }
                    System.setProperty(entry.getKey(), value);
                }
            }
            String path = new File(configFileName).toURI().toString();
            System.setProperty("log4j.configurationFile", path);  // 加载配置文件
            // Removing the property drops a selector left by an earlier fully async setup in the
            // same JVM, because system properties outlive each provider.
            System.getProperties().remove("Log4jContextSelector");  // 停用全异步模式
            ((LoggerContext) LogManager.getContext(false)).reconfigure();  // 重新加载配置
        } catch (Exception e) {
            throw new SystemException(AdvancedExceptionCode.LOG_INIT_FAILED, e);
        }
    }
}
