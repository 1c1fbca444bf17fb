// Stand-in for the framework: the Mongo database of the program. With no mongodb.uri set, an
// in-process mongo-java-server (memory backend) is opened on a free port and used.
package cn.cerc.db.mongo;

import java.net.InetSocketAddress;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import cn.cerc.db.core.ServerConfig;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoConfig {
    private static MongoClient client;
    private static MongoServer server;

    public static MongoDatabase getDatabase() {
        return database();
    }

    public static synchronized MongoDatabase database() {
        if (client == null) {
            String uri = ServerConfig.getProperty("mongodb.uri", "");
            if (uri.isEmpty()) {
                server = new MongoServer(new MemoryBackend());
                InetSocketAddress address = server.bind();
                uri = String.format("mongodb://127.0.0.1:%d", address.getPort());
            }
            client = MongoClients.create(uri);
        }
        return client.getDatabase(ServerConfig.getProperty("mongodb.database", "obvoro"));
    }
}
