// Stand-in for the project's Neo4j server, used for running and testing the program locally:
// an embedded Neo4j in a fresh temp directory, Bolt on localhost, authentication off (any
// user/password is accepted), loaded with the small made-up graph in the resource seed.cypher.
package org.lanlatra.graph;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import org.neo4j.configuration.GraphDatabaseInternalSettings;
import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.configuration.connectors.BoltConnector;
import org.neo4j.configuration.connectors.ConnectorPortRegister;
import org.neo4j.configuration.connectors.ConnectorType;
import org.neo4j.configuration.helpers.SocketAddress;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.kernel.internal.GraphDatabaseAPI;

public final class GraphServer implements AutoCloseable {

    public static final int DEFAULT_PORT = 7687;
    private static final String SEED = "seed.cypher";

    private final Path home;
    private final DatabaseManagementService dbms;
    private final int port;
    private boolean closed;

    private GraphServer(Path home, DatabaseManagementService dbms, int port) {
        this.home = home;
        this.dbms = dbms;
        this.port = port;
    }

    /** Starts a seeded server on localhost:port (0 picks a free port; see {@link #uri()}). */
    public static GraphServer start(int port) throws IOException {
        Path home = Files.createTempDirectory("graph-stand-in-");
        DatabaseManagementService dbms = null;
        try {
            dbms = new DatabaseManagementServiceBuilder(home)
                    .setConfig(BoltConnector.enabled, true)
                    .setConfig(BoltConnector.listen_address, new SocketAddress("localhost", port))
                    .setConfig(GraphDatabaseSettings.auth_enabled, false)
                    .setConfig(GraphDatabaseSettings.pagecache_memory, 64L * 1024 * 1024)
                    .setConfig(GraphDatabaseSettings.preallocate_logical_logs, false)
                    // No usage reports leave the machine.
                    .setConfig(GraphDatabaseSettings.udc_enabled, false)
                    // Bolt's Netty event loops otherwise idle 5 s each on shutdown (10 s per close).
                    .setConfig(GraphDatabaseInternalSettings.netty_server_shutdown_quiet_period, 0)
                    .build();
            GraphDatabaseService db = dbms.database(GraphDatabaseSettings.DEFAULT_DATABASE_NAME);
            for (String statement : seedStatements()) {
                db.executeTransactionally(statement);
            }
            int bound = ((GraphDatabaseAPI) db).getDependencyResolver()
                    .resolveDependency(ConnectorPortRegister.class)
                    .getLocalAddress(ConnectorType.BOLT).getPort();
            return new GraphServer(home, dbms, bound);
        } catch (RuntimeException | IOException | Error e) {
            if (dbms != null) {
                dbms.shutdown();
            }
            deleteTree(home);
            throw e;
        }
    }

    public String uri() {
        return "bolt://localhost:" + port;
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            dbms.shutdown();
        } finally {
            deleteTree(home);
        }
    }

    /** Statements of seed.cypher: each ends with ';' at a line end; '//' comment lines are skipped. */
    static List<String> seedStatements() throws IOException {
        List<String> statements = new ArrayList<>();
        try (InputStream in = GraphServer.class.getClassLoader().getResourceAsStream(SEED)) {
            if (in == null) {
                throw new IOException("resource " + SEED + " not found on the classpath");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder current = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                String trimmed = line.strip();
                if (trimmed.isEmpty() || trimmed.startsWith("//")) {
                    continue;
                }
                if (trimmed.endsWith(";")) {
                    current.append(trimmed, 0, trimmed.length() - 1);
                    addIfNotBlank(statements, current);
                } else {
                    current.append(trimmed).append('\n');
                }
            }
            addIfNotBlank(statements, current);
        }
        return statements;
    }

    private static void addIfNotBlank(List<String> statements, StringBuilder current) {
        if (!current.toString().isBlank()) {
            statements.add(current.toString().strip());
        }
        current.setLength(0);
    }

    private static void deleteTree(Path root) {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        } catch (IOException | UncheckedIOException e) {
            System.err.println("could not delete " + root + ": " + e);
        }
    }

    /** Usage: GraphServer [port]  (default 7687). Runs until the JVM is stopped. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        GraphServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::close, "graph-stand-in-shutdown"));
        System.out.println("Graph stand-in ready on " + server.uri());
        System.out.flush();
        new CountDownLatch(1).await();
    }
}
