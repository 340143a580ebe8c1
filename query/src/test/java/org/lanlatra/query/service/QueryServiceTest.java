/*
 * Calls QueryService.query directly, with in-memory rows from an ArrayStreamReader and the shared
 * graph server, writing to a StorageKey that the mpd.nio properties map onto a temporary
 * directory. It checks the status stream and the written rows, then that rows are dropped as
 * duplicates only when equal.
 */
package org.lanlatra.query.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jax.mpd.io.StorageKey;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanlatra.query.dao.QueryRequest;
import org.lanlatra.query.dao.QueryStatus;

class QueryServiceTest {

    @Test
    void queryOverValuesInMemoryReportsEachRowAndWritesTheRows(@TempDir Path root) throws Exception {
        String uri = Graph.start();
        // With NIO storage on, the key ("bucket", "genes.csv") becomes root/bucket/genes.csv. The
        // bucket directory must exist before writing.
        System.setProperty("mpd.nio.useNIOStorage", "true");
        System.setProperty("mpd.nio.parentDirectory", root.toString());
        Files.createDirectory(root.resolve("bucket"));
        QueryRequest request = new QueryRequest();
        request.setOutput(new StorageKey("bucket", "genes.csv"));
        // Parallel is off, and the statuses below are checked in exact row order.
        request.setParallel(false);
        List<QueryStatus> statuses = new ArrayList<>();

        QueryStatus res;
        // The service is closed by try-with-resources before the output file is read.
        try (QueryService service = new QueryService(uri, "neo4j", "any")) {
            res = service.query(new ArrayStreamReader("rsId", List.of("rs1002", "rs1001")),
                    Map.of("genes", "MATCH (v:Variant{rsId: '${rsId}'})-[e:EQTL]-(g:Gene) RETURN v.rsId, g.geneName"),
                    request, statuses::add);
        }

        // Progress is completed rows over total rows: 1 of 2 gives 50.0% and 2 of 2 gives 100.0%.
        // It is framed by a 0.0% verifying status and a final COMPLETE.
        assertEquals(List.of("RUNNING (0.0%) Verifying run.", "RUNNING (50.0%) Completed row 1",
                "RUNNING (100.0%) Completed row 2", "COMPLETE (100.0%) Complete"),
                statuses.stream().map(QueryStatus::toString).collect(Collectors.toList()));
        // rs1002 gives one row and rs1001 two, so 3 data rows; the header is not counted.
        assertEquals(3, res.getLinesWritten());
        assertEquals(List.of(new StorageKey("bucket", "genes.csv")), res.getFiles());
        List<String> lines = Files.readAllLines(root.resolve("bucket/genes.csv"));
        assertEquals(List.of("v.rsId,g.geneName", "rs1002,APOE"), lines.subList(0, 2));
        assertEquals(List.of("rs1001,APOE", "rs1001,PCSK9"), lines.subList(2, 4).stream().sorted().collect(Collectors.toList()));

        // Without duplicates, only equal rows go: 0 and -1 differ, though their hash codes match.
        request.setOutput(new StorageKey("bucket", "numbers.csv"));
        try (QueryService service = new QueryService(uri, "neo4j", "any")) {
            // UNWIND yields (rs1001, 0), (rs1001, -1), (rs1001, 0). Only the third equals an
            // earlier row, so 2 rows are written under one header.
            res = service.query(new ArrayStreamReader("rsId", List.of("rs1001")),
                    Map.of("numbers", "UNWIND [0, -1, 0] AS n RETURN '${rsId}' AS rsId, n"), request, s -> { });
        }
        assertEquals(2, res.getLinesWritten());
        assertEquals(List.of("rsId,n", "rs1001,0", "rs1001,-1"), Files.readAllLines(root.resolve("bucket/numbers.csv")));
    }
}
