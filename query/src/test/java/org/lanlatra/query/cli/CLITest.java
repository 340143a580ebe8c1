/*
 * End-to-end tests of the command-line query mode: each test writes an input table and a query
 * file into a per-test temporary directory, runs CLI.testRun or Main.main, and reads back the CSV
 * or gzip output and the returned QueryStatus. All tests share one graph server and the connection
 * properties that startGraph sets once through Graph.start. refusesWhatItCannotRun clears the user
 * property and must restore it before later tests connect. Two tests also write under tmp/
 * relative to the working directory and delete their old output first.
 */
package org.lanlatra.query.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanlatra.query.dao.QueryStatus;
import org.lanlatra.query.service.Graph;
import org.lanlatra.query.service.QueryException;

class CLITest {

    /**
     * The ${rsId} placeholder takes each input row's rsId value. That is why the tests below find
     * rs1002 and rs1001 rows whichever column holds rsId.
     */
    private static final String EQTL_GENES = "MATCH (v:Variant{rsId: '${rsId}'})-[e:EQTL]-(g:Gene) RETURN v.rsId, e.tissueName, g.geneName";
    /**
     * This query returns only v.rsId, so every ortholog path of one variant gives an identical
     * row. For rs1001 that is three rows, which the second test sees collapsed to one, or kept
     * with -duplicate true.
     */
    private static final String ORTHOLOGS = "MATCH (v:Variant{rsId: '${rsId}'})-[:EQTL]-(:Gene)-[:ORTHOLOG]-(o:Gene) RETURN v.rsId";

    @TempDir
    Path dir;

    /**
     * Graph.start only starts a server the first time, but on every call it sets the BOLT_URI,
     * USER and PASS system properties that the command line connects with.
     */
    @BeforeAll
    static void startGraph() throws Exception {
        Graph.start();
    }

    private Path write(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text);
    }

    /**
     * Reads the whole decompressed file into memory as lines; closing the reader also closes the
     * gzip and file streams.
     */
    private static List<String> gunzip(Path file) throws Exception {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new GZIPInputStream(Files.newInputStream(file))))) {
            return r.lines().collect(Collectors.toList());
        }
    }

    @Test
    void oneQueryWritesOneCsvFile() throws Exception {
        // No -d is passed, so this comma-separated input relies on the default delimiter. The
        // pvalue column is not named in the query and only rides along.
        Path in = write("variants.csv", "rsId,pvalue\nrs9999,0.3\nrs1002,0.1\nrs1001,0.2\n");
        Path q = write("genes.cypher", "# eQTL genes\ngenes = " + EQTL_GENES + "\n");
        Path out = dir.resolve("genes.csv");

        QueryStatus res = CLI.testRun("-query", "-i", in.toString(), "-q", q.toString(), "-o", out.toString());

        // The first row finds nothing: the header comes with the first record written.
        assertEquals(3, res.getLinesWritten());
        List<String> lines = Files.readAllLines(out);
        // The header and the rs1002 row lead because rs1002 comes before rs1001 in the input. The
        // two rs1001 rows are compared as a set, so their order does not matter.
        assertEquals(List.of("v.rsId,e.tissueName,g.geneName", "rs1002,brain,APOE"), lines.subList(0, 2));
        assertEquals(Set.of("rs1001,liver,APOE", "rs1001,lung,PCSK9"), Set.copyOf(lines.subList(2, 4)));
    }

    @Test
    void severalQueriesWriteOneGzipEachAndOneQueryNamesItsFileAfterTheInput() throws Exception {
        // rsId is the second column here, so the placeholder is filled by column name, not
        // position.
        Path in = write("variants.tsv", "pos\trsId\n1\trs1001\n");
        Path queries = write("two.cypher", "genes = " + EQTL_GENES + "\northologs = " + ORTHOLOGS + "\n");
        // Two queries need a directory for -o; with a single file they are refused, as
        // refusesWhatItCannotRun shows.
        Path out = Files.createDirectory(dir.resolve("out"));

        // -d TAB names the tab delimiter in words, matching this tab-separated input.
        QueryStatus res = CLI.testRun("-query", "-p", "-v", "-d", "TAB", "-i", in.toString(), "-q", queries.toString(), "-o", out.toString());

        // Three data rows over both files: genes gives rs1001 in liver and lung (2), and orthologs
        // collapses its equal rows to 1. Headers are not counted.
        assertEquals(3, res.getLinesWritten());
        // Each query gets its own gzip file, named after the query's name in the query file.
        assertEquals(3, gunzip(out.resolve("genes.csv.gz")).size());
        assertEquals(List.of("v.rsId", "rs1001"), gunzip(out.resolve("orthologs.csv.gz")));

        // A directory named relative to the working directory, as query.sh names output/.
        Path tmp = Files.createDirectories(Path.of("tmp"));
        // The output file is removed first, so the lines checked below come from this run only.
        Files.deleteIfExists(tmp.resolve("variants.csv"));
        Path one = write("orthologs.cypher", "orthologs = " + ORTHOLOGS + "\n");
        // With one query and a directory, the file is named after the input, variants.tsv giving
        // variants.csv, not after the query. -duplicate true keeps all three equal rs1001 rows.
        res = CLI.testRun("-query", "-duplicate", "true", "-d", "TAB", "-i", in.toString(), "-q", one.toString(), "-o", "tmp");

        assertEquals(3, res.getLinesWritten());
        assertEquals(List.of("v.rsId", "rs1001", "rs1001", "rs1001"), Files.readAllLines(tmp.resolve("variants.csv")));
    }

    @Test
    void refusesWhatItCannotRun() throws Exception {
        Path in = write("in.csv", "rsId\nrs1001\n");
        Path q = write("q.cypher", "genes = " + EQTL_GENES + "\n");
        String out = dir.resolve("out.csv").toString();

        // A missing -q is caught by the option parser before any file is read or any query runs.
        assertEquals("Missing required option: q",
                assertThrows(MissingOptionException.class, () -> CLI.testRun("-query", "-i", in.toString(), "-o", out)).getMessage());
        assertEquals("File does not exist: " + dir.resolve("none.csv"), assertThrows(IllegalArgumentException.class,
                () -> CLI.testRun("-query", "-i", dir.resolve("none.csv").toString(), "-q", q.toString(), "-o", out)).getMessage());
        Path empty = write("empty.cypher", "");
        // A query file with no "name = query" line is refused with a QueryException.
        assertEquals("No query in file!", assertThrows(QueryException.class,
                () -> CLI.testRun("-query", "-i", in.toString(), "-q", empty.toString(), "-o", out)).getMessage());
        Path two = write("two.cypher", "a = " + EQTL_GENES + "\nb = " + ORTHOLOGS + "\n");
        assertEquals("Either one query and a single output file OR multiple queries and a directory!", assertThrows(QueryException.class,
                () -> CLI.testRun("-query", "-i", in.toString(), "-q", two.toString(), "-o", out)).getMessage());

        // The user property is cleared, and the refusal is only checked when the environment has
        // no NEO4J_USER either, since that variable would supply a user.
        System.clearProperty("org.lanlatra.query.service.USER");
        try {
            if (System.getenv("NEO4J_USER") == null) {
                assertEquals("Set the variable 'NEO4J_USER'", assertThrows(QueryException.class,
                        () -> CLI.testRun(new String[] { "-query", "-i", in.toString(), "-q", q.toString(), "-o", out }, Map.of())).getMessage());
            }
        } finally {
            // Graph.start puts USER and PASS back (the server already exists, so only the
            // properties are reset), or later tests would have no credentials.
            Graph.start();
        }
    }

    @Test
    void mainRunsTheFixedExample() throws Exception {
        // Main.main with no arguments runs a fixed example that writes under this
        // working-directory path. Deleting it first keeps old output from passing the check.
        Path out = Path.of("tmp/ucla-tissue_and");
        FileUtils.deleteDirectory(out.toFile());

        Main.main(new String[0]);

        // The gzip file is named after the route key, in the same form QueryGeneratorServiceTest
        // expects from generateQueries.
        List<String> rows = gunzip(out.resolve("v-[e]-g-g-[e]-v.csv.gz"));
        assertTrue(rows.get(0).startsWith("vfrom.rsId,efrom.tissueName,"));
        assertTrue(rows.stream().skip(1).allMatch(r -> r.startsWith("rs1001,liver,")), rows.toString());
        // Header plus exactly one data row, and that row must be rs1001 in liver.
        assertEquals(2, rows.size());
    }
}
