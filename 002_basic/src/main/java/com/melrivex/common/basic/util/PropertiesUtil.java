/*
 * Loads and saves java.util.Properties files by path and reads typed values from them, with a
 * default when the key is absent. Streams are closed through Closer in a finally block whether or
 * not loading or storing succeeds.
 */
package com.melrivex.common.basic.util;

import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.SystemException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PropertiesUtil {

    public static Properties load(String fileName) {
        InputStream stream = null;
        try {
            stream = new FileInputStream(fileName);
            Properties properties = new Properties();
            properties.load(stream);
            return properties;
        } catch (IOException e) {
            throw new SystemException(BasicExceptionCode.IO, e);
        } finally {
            Closer.close(stream);
        }
    }

    public static void save(Properties properties, String fileName) {
        OutputStream stream = null;
        try {
            stream = new FileOutputStream(fileName);
            // Overwrites the file; with null comments, store writes only its date comment line
            // before the entries.
            properties.store(stream, null);
        } catch (IOException e) {
            throw new SystemException(BasicExceptionCode.IO, e);
        } finally {
            Closer.close(stream);
        }
    }

    public static boolean getBoolean(Properties properties, String key, boolean defaultValue) {
        if (!properties.containsKey(key)) {
            return defaultValue;
        }
        // Properties keeps trailing spaces in a value, so the value is trimmed before conversion;
        // a value Cast rejects throws instead of falling back to the default.
        return Cast.toBoolean(properties.getProperty(key).trim());
    }

    public static int getInt(Properties properties, String key, int defaultValue) {
        if (!properties.containsKey(key)) {
            return defaultValue;
        }
        return Cast.toInt(properties.getProperty(key).trim());
    }
}
