/*
 * Atomikos provider meant for XA data sources. Its constructors throw, and its override extends
 * the XML attribute setup with the XA driver class and driver properties.
 */
package com.melrivex.common.advanced.transaction.atomikos;

import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.melrivex.common.basic.util.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Element;

/**
 * Atomikos分布式事务管理类，使用XA数据源。
 */
public class AtomikosXaTransactionProvider extends AbstractAtomikosTransactionProvider<AtomikosDataSourceBean> {

    /**
     * 本构造方法当前不支持
     * 
     * @param fileName XML配置文件的名称
     */
    public AtomikosXaTransactionProvider(String fileName) {
        // Delegates to the two-argument constructor, so it throws the same exception.
        this(fileName, null);
    }

    /**
     * 本构造方法当前不支持
     * 
     * @param fileName XML配置文件的名称
     * @param args 参数
     */
    public AtomikosXaTransactionProvider(String fileName, Map<String, String> args) {
        throw new RuntimeException("AtomikosXaTransactionProvider is NOT supported now");
    }

    /**
     * After the base settings are applied, the datasource-class text becomes the XA class name.
     * Each properties/property child becomes one entry, keyed by its name attribute, with
     * placeholders in its text filled from args by StringUtil.formatByKey. A later property with
     * the same name overwrites an earlier one.
     */
    @Override
    protected void setDataSourceAttributes(AtomikosDataSourceBean ds, Element config, Map<String, String> args) {
        super.setDataSourceAttributes(ds, config, args);
        ds.setXaDataSourceClassName(config.elementText("datasource-class"));

        Properties properties = new Properties();
        // The double cast is needed because selectNodes returns an untyped list.
        for (Element propertyElement : (List<Element>) (List<?>) config.selectNodes("properties/property")) {
            String value = StringUtil.formatByKey(propertyElement.getText(), args);
            // A property element with no name attribute fails here with a NullPointerException.
            properties.put(propertyElement.attribute("name").getValue(), value);
        }
        ds.setXaProperties(properties);
    }
}
