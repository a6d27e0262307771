package com.valdanix.stubs.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for the MongoDB server, which can't be had here: serves the Mongo protocol on localhost, in memory,
 * handing on to mongo-java-server. Argument: the port (default 27017).
 */
public class MongoStandIn {

    public static MongoServer start(int port) {
        // Data lives only in memory and is lost on shutdown, unlike MongoDB, which keeps it on
        // disk.
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("localhost", port);
        return server;
    }

    public static void main(String[] args) {
        MongoServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 27017);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        System.out.println("Mongo stand-in listening on " + server.getLocalAddress());
    }
}
