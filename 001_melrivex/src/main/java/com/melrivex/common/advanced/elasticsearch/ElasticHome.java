/*
 * Holds a process-wide map of Elasticsearch transport clients keyed by data source id, built from
 * an XML configuration. initialize parses the datasources, builds one client per entry with its
 * node addresses, and publishes the whole map only after every entry succeeds. getClient looks up
 * a client by id and throws if initialize has not run or the id is unknown. cleanup closes all
 * clients and returns the class to the uninitialized state. The methods read and replace the map
 * under the class lock.
 */
package com.melrivex.common.advanced.elasticsearch;

import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.Closer;
import com.melrivex.common.basic.util.StringUtil;
import com.melrivex.common.basic.util.XmlUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticHome
{
	private static final Logger logger = LoggerFactory.getLogger(ElasticHome.class);
	public static final String DATASOURCE_DEFAULT = "default";
	/**
	 * Null until a successful initialize and again after cleanup; isInitialized and getClient test
	 * for that.
	 */
	public static Map<String, TransportClient> clients = null;

	public static synchronized void initialize(String configFileName)
	{
		// Both open and read failures are reported as ES_INIT_FAILED.
		try (InputStream in = new FileInputStream(configFileName))
		{
			initialize(in);
		}
		catch (FileNotFoundException e)
		{
			throw new SystemException(AdvancedExceptionCode.ES_INIT_FAILED, e);
		}
		catch (IOException e)
		{
			throw new SystemException(AdvancedExceptionCode.ES_INIT_FAILED, e);
		}
	}

	/**
	 * Closes the stream in every case. On any failure the previous clients stay in place, and
	 * clients built before the failure are closed.
	 */
	public static synchronized void initialize(InputStream in)
	{
		// This local map shadows the field, so readers keep the old map until the assignment at
		// the end of the try block.
		Map<String, TransportClient> clients = new HashMap<String, TransportClient>();
		try
		{
			SAXReader reader = new SAXReader();
			// do not resolve external entities or DTDs
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = reader.read(in);
			Element root = document.getRootElement();
			for (Element item : (List<Element>) (List<?>) root.selectNodes("datasources/datasource"))
			{
				String id = XmlUtil.getString(item, "id");
				// cluster-name is optional with a null default, while id is read without a
				// default.
				String clusterName = XmlUtil.getString(item, "cluster-name", null);

				Settings settings = null;
				TransportClient.Builder builder = TransportClient.builder();
				StringBuilder sb = new StringBuilder();
				// Builds one log line per data source; e.g. id default, cluster c1 and one node h1
				// without a port give "ElasticSearch 'default': clusterName=c1, nodes=h1:9300".
				sb.append("ElasticSearch '").append(id).append("':");
				// Without a cluster name the builder keeps its default settings.
				if (!StringUtil.isEmpty(clusterName))
				{
					settings = Settings.settingsBuilder().put("cluster.name", clusterName).build();
					builder.settings(settings);
					sb.append(" clusterName=").append(clusterName).append(",");
				}
				sb.append(" nodes=");

				TransportClient client = builder.build();
				// A repeated id replaces the earlier client for that id, which is closed. The
				// client is kept at once, so a failure below closes it with the others.
				TransportClient replaced = clients.put(id, client);
				if (replaced != null)
					replaced.close();
				for (Element node : (List<Element>) (List<?>) item.selectNodes("nodes/node"))
				{
					String server = XmlUtil.getString(node, "server");
					// The port defaults to 9300 when absent.
					int port = XmlUtil.getInt(node, "port", 9300);
					// Host names are resolved here; an unresolvable server throws and fails the
					// whole initialize.
					client.addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName(server), port));
					sb.append(server).append(":").append(port).append(",");
				}

				// Drops the trailing comma after the last node.
				logger.info(sb.deleteCharAt(sb.length() - 1).toString());
			}

			ElasticHome.clients = clients;
		}
		catch (Exception e)
		{
			for (TransportClient client : clients.values())
				client.close();
			throw new SystemException(AdvancedExceptionCode.ES_INIT_FAILED, e);
		}
		finally
		{
			Closer.close(in);
		}
	}

	/**
	 * Closes every published client and clears the map; a repeat call, or one before initialize,
	 * does nothing.
	 */
	public static synchronized void cleanup()
	{
		if (clients != null)
		{
			for (TransportClient client : clients.values())
				client.close();

			clients = null;
		}
	}

	public static synchronized boolean isInitialized()
	{
		return (clients != null);
	}

	public static TransportClient getClient()
	{
		return getClient(DATASOURCE_DEFAULT);
	}

	public static TransportClient getClient(String dataSourceId)
	{
		synchronized (ElasticHome.class)
		{
			// Both checks run under the class lock, so a concurrent initialize or cleanup cannot
			// swap the map between them.
			if (clients == null)
				throw new SystemException(AdvancedExceptionCode.ES_HOME_NOT_INITIALIZED);

			TransportClient client = clients.get(dataSourceId);
			if (client == null)
				throw new SystemException(AdvancedExceptionCode.ES_DATASOURCE_NOT_EXIST, dataSourceId);

			return client;
		}
	}
}
