package org.lanlatra.query.service;

import org.lanlatra.graph.GraphServer;

/**
 * One graph stand-in for the whole test run, on a free port, which the program finds through the
 * BOLT_URI property. User and password serve any value: the stand-in has no authentication.
 */
public final class Graph {

    private static GraphServer server;

    public static synchronized String start() throws Exception {
        if (server == null) {
            server = GraphServer.start(0);
            Runtime.getRuntime().addShutdownHook(new Thread(server::close));
            System.setProperty("org.lanlatra.query.service.BOLT_URI", server.uri());
        }
        System.setProperty("org.lanlatra.query.service.USER", "neo4j");
        System.setProperty("org.lanlatra.query.service.PASS", "any");
        return server.uri();
    }
}
