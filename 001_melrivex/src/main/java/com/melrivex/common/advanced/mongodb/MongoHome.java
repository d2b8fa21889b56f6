/*
 * Keeps a process-wide registry of MongoDB clients, one per datasource id, read from an XML file.
 * initialize builds and verifies the clients, and getDatabase looks a datasource up under the
 * class lock and returns its configured database. cleanup closes every client and resets the
 * registry to null, which isInitialized reports on. Callers must initialize before getDatabase,
 * which otherwise throws.
 */
package com.melrivex.common.advanced.mongodb;

import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.advanced.constant.AdvancedKey;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.AesUtil;
import com.melrivex.common.basic.util.Base64Util;
import com.melrivex.common.basic.util.Closer;
import com.melrivex.common.basic.util.StringUtil;
import com.melrivex.common.basic.util.XmlUtil;
import com.mongodb.Block;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoHome {
    private final static Logger logger = LoggerFactory.getLogger(MongoHome.class);

    public final static String DATASOURCE_DEFAULT = "default";
    /**
     * Null means not initialized. A non-null map is replaced whole by initialize and is never
     * edited in place by the methods here.
     */
    public static Map<String, MongoInfo> clients = null;

    /**
     * Builds a new map and publishes it only after every datasource connects and answers
     * buildinfo; on failure clients keeps its previous value, and the clients built are closed.
     */
    public static synchronized void initialize(String configFileName) {
        Map<String, MongoInfo> clients = new HashMap<>();
        try (InputStream in = new FileInputStream(configFileName)) {
            SAXReader reader = new SAXReader();
            Document document = reader.read(in);
            Element root = document.getRootElement();

            //读取数据源
            for (Element item : (List<Element>) (List<?>) root.selectNodes("datasources/datasource")) {
                //基本参数
                String id = XmlUtil.getString(item, "id");
                String server = XmlUtil.getString(item, "server");
                // Port defaults to 27017 when the element omits it; user and password default to
                // null, which skips credentials.
                int port = XmlUtil.getInt(item, "port", 27017);
                String database = XmlUtil.getString(item, "database");
                String user = XmlUtil.getString(item, "user", null);
                String password = XmlUtil.getString(item, "password", null);
                boolean encryptPassword = XmlUtil.getBoolean(item, "encrypt-password", false);

                //创建连接
                ServerAddress address = new ServerAddress(server, port);
                List<MongoCredential> credentials = new ArrayList<>();
                // A credential is added only when both user and password are non-empty; otherwise
                // the credential list stays empty.
                if (!StringUtil.isEmpty(user) &&  !StringUtil.isEmpty(password)) {
                    // An encrypted password is Base64-decoded and then AES-decrypted with a
                    // built-in key before use.
                    if (encryptPassword) {
                        byte[] bytes = Base64Util.decode(password);
                        password = AesUtil.decryptToString(AdvancedKey.DATASOURCE_PASSWORD_ENCRYPTION, bytes);
                    }
                    // The credential is bound to the datasource's own database, which thus also
                    // serves as the authentication database.
                    credentials.add(MongoCredential.createCredential(user, database, password.toCharArray()));
                }
                MongoClient client = new MongoClient(address, credentials);
                // A duplicate id overwrites the earlier entry in the map, and its client is closed.
                MongoInfo replaced = clients.put(id, new MongoInfo(client, database));
                if (replaced != null) {
                    Closer.close(replaced.client);
                }

                //验证连接
                org.bson.Document command = new org.bson.Document("buildinfo", null);
                org.bson.Document buildInfo = client.getDatabase(database).runCommand(command);
                String version = buildInfo.getString("version");
                logger.info("MongoDB '{}': version={}, url={}:{}/{}", id, version, server, port, database);
            }
            // Publishing only after the loop means readers see either the old map or the complete
            // new one.
            MongoHome.clients = clients;
        } catch (Exception e) {
            // Clients already stored are closed, including the one whose check just failed, since
            // it was put before verification.
            for (MongoInfo info : clients.values()) {
                Closer.close(info.client);
            }
            throw new SystemException(AdvancedExceptionCode.MONGODB_INIT_FAILED, e);
        }
    }

    public static synchronized void cleanup() {
        // A second call finds null and does nothing.
        if (clients != null) {
            for (MongoInfo db: clients.values()) {
                Closer.close(db.client);
            }
            clients = null;
        }
    }



    public static synchronized boolean isInitialized() {
        return (clients != null);
    }

    public static MongoDatabase getDatabase() {
        return MongoHome.getDatabase(DATASOURCE_DEFAULT);
    }

    public static MongoDatabase getDatabase(String dataSourceId) {
        MongoInfo info = null;
        // The lock pairs with initialize and cleanup, so the null check and the lookup see one
        // consistent map.
        synchronized (MongoHome.class) {
            if (clients == null) {
                throw new SystemException(AdvancedExceptionCode.MONGODB_HOME_NOT_INITIALIZED);
            }
            info = clients.get(dataSourceId);
            if (info == null) {
                throw new SystemException(AdvancedExceptionCode.MONGODB_DATASOURCE_NOT_EXIST, dataSourceId);
            }
        }
        return info.client.getDatabase(info.database);
    }

    /**
     * Pairs a client with the database name from its datasource entry, since getDatabase needs
     * both.
     */
    private static class MongoInfo {
        private MongoClient client;
        private String database;
        public MongoInfo(MongoClient client, String database) {
            this.client = client;
            this.database = database;
        }
    }

    /**
     * Demonstration runner: initializes from a fixed file and prints each document of a filtered,
     * sorted query on the default datasource. In finally it closes all clients and prints the
     * elapsed milliseconds.
     */
    public static void main(String[] args) {
        long start = System.currentTimeMillis();
        try {
            MongoHome.initialize("L:/test/mongodb.xml");

            MongoDatabase db = MongoHome.getDatabase();
            FindIterable<org.bson.Document> iterable = db.getCollection("restaurants")
                    .find(Filters.gt("grades.score", 90))
                    .sort(Sorts.ascending("borough", "address.zipcode"));
            iterable.forEach(new Block<org.bson.Document>() {
                @Override
                public void apply(final org.bson.Document document) {
                    System.out.println(document);
                }
            });

        } finally {
            MongoHome.cleanup();
            System.out.println(System.currentTimeMillis() - start);
        }
    }
}
