/*
 * Configures log4j 1.x from an XML file, first rewriting relative log file paths with values from
 * the caller. The file is parsed into a DOM with log4j's own entity resolver and SAX error
 * handler. Every param element is then scanned, and the edited document is handed to
 * DOMConfigurator. Any failure in parsing or configuring surfaces as one SystemException.
 */
package com.melrivex.common.advanced.log.log4j;

import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.advanced.log.LogProvider;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.StringUtil;
import com.melrivex.common.basic.util.SystemUtil;

import java.io.File;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.xml.DOMConfigurator;
import org.apache.log4j.xml.Log4jEntityResolver;
import org.apache.log4j.xml.SAXErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Log4jLogProvider implements LogProvider {
    public Log4jLogProvider(String configFileName) {
        this(configFileName, null);
    }

    public Log4jLogProvider(String configFileName, Map<String, String> args) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new SAXErrorHandler());
            builder.setEntityResolver(new Log4jEntityResolver());
            Document document = builder.parse(new File(configFileName));
            // 如果相对路径，从外部参数中补充
            NodeList params = document.getElementsByTagName("param");
            int n = params.getLength();
            for (int i = 0; i < n; i++) {
                Element param = (Element) params.item(i);
                String name = param.getAttribute("name");
                String value = param.getAttribute("value");
                // Only params named File (in any case) are touched. The absolute check runs on the
                // raw value before substitution, so a value that is already absolute keeps its
                // placeholders unexpanded.
                if ("File".equalsIgnoreCase(name) && !new File(value).isAbsolute()) {
                    value = StringUtil.formatByKey(value, args);
                    if (SystemUtil.isWindows()) {
                        value = StringUtil.replace(value, "\\", "/");  // 处理log4j在window平台对反斜杠的Escape
                    }
                    // Writing the value back into the DOM element is what makes the rewritten path
                    // reach the configurator below.
                    param.setAttribute("value", value);
                }
            }
            DOMConfigurator.configure(document.getDocumentElement());
        } catch (Exception e) {
            throw new SystemException(AdvancedExceptionCode.LOG_INIT_FAILED, e);
        }
    }
}
