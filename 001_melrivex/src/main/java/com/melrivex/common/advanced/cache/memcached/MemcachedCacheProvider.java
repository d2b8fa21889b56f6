/*
 * Reads an XML file listing memcached servers and an entry timeout, then opens one client for
 * them. It serves MemcachedCache views that look this client and timeout up again through the
 * provider. start clears the whole hierarchy right after connecting, so entries left from an
 * earlier run become unreachable. getClient returns null until start succeeds, and no size tree is
 * reported.
 */
package com.melrivex.common.advanced.cache.memcached;

import com.melrivex.common.advanced.cache.Cache;
import com.melrivex.common.advanced.cache.CacheProvider;
import com.melrivex.common.advanced.cache.CacheSizeNode;
import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.StringUtil;
import com.melrivex.common.basic.util.XmlUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import net.spy.memcached.MemcachedClient;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class MemcachedCacheProvider implements CacheProvider {

    private String configFileName;
    private MemcachedClient client;
    private int timeout;

    public MemcachedCacheProvider(String configFileName) {
        this.configFileName = configFileName;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void start() {
        try (InputStream in = new FileInputStream(configFileName)) {
            SAXReader reader = new SAXReader();
            // 不解析外部实体
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // With both features off, a DOCTYPE in the configuration cannot make the reader load
            // other resources.
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = reader.read(in);
            Element root = document.getRootElement();
            // 3600 is passed as the default, and memcached reads small expiration values as
            // seconds.
            timeout = XmlUtil.getInt(root, "timeout", 3600);
            List<InetSocketAddress> servers = new ArrayList<InetSocketAddress>();
            // Each servers/server element contributes a host and an optional port, kept in
            // document order.
            for (Element item : (List<Element>) (List<?>) root.selectNodes("servers/server")) {
                String host = item.attributeValue("host");
                String port = item.attributeValue("port", null);
                // A missing or empty port falls back to 11211, the usual memcached port. A
                // non-numeric port throws, and start fails with the cache-init code.
                int portNumber = StringUtil.isEmpty(port) ? 11211 : Integer.parseInt(port);
                servers.add(new InetSocketAddress(host, portNumber));
            }
            client = new MemcachedClient(servers);
            // Clearing runs only after the client is assigned, because clearAll reads it through
            // getClient.
            clear();
        } catch (Exception e) {
            throw new SystemException(AdvancedExceptionCode.CACHE_INIT_FAILED, e);
        }
    }

    @Override
    public void stop() {
        // Requires a successful start first, since client is null before that.
        client.shutdown();
    }

    @Override
    public void clear() {
        // Deletes the top branch entry, which detaches every region at once.
        MemcachedCache.clearAll(this);
    }

    @Override
    public Cache getCache(String region) {
        return new MemcachedCache(region);
    }

    @Override
    public CacheSizeNode getSizeTree() {
        return null;
    }

    public int getTimeout() {
        return timeout;
    }

    public MemcachedClient getClient() {
        return client;
    }

}
