/*
 * Tests that InputParser.parse reads a whitespace-delimited input into a QueryBuildRequest: column
 * names, row count, and a guessed graph mapping per column. It also checks that the file is closed
 * afterwards, that the parsed request survives Java serialization equal, and that a re-parse under
 * a traverse without variants leaves the rs column unmapped.
 */
package org.lanlatra.query.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanlatra.query.dao.GraphTraverse;
import org.lanlatra.query.dao.MappedParameter;
import org.lanlatra.query.dao.QueryBuildRequest;

class InputParserTest {

    /**
     * Keys the mappings by input column as "Node:attributeName". A null node or attribute prints
     * "null", so a kept but unmapped column reads "null:null". toMap would throw on two mappings
     * with one input name.
     */
    private static Map<String, String> guesses(QueryBuildRequest request) {
        return request.getMappedParameters().stream().collect(Collectors.toMap(MappedParameter::getInputName,
                p -> p.getNode() + ":" + (p.getAttribute() == null ? null : p.getAttribute().getAttributeName())));
    }

    /** Whether this process holds the file open: Linux lists its open files under /proc/self/fd. */
    private static boolean isOpen(Path file) throws IOException {
        // Works only on Linux, where every open descriptor is a symlink in this directory. The
        // file's real path is compared because the temporary directory may itself sit behind a
        // symlink.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    if (Files.readSymbolicLink(fd).equals(file.toRealPath())) return true;
                } catch (IOException closedSince) {
                    // not ours
                }
            }
        }
        return false;
    }

    @Test
    void parseReadsColumnsRowsAndGuessesMappings(@TempDir Path dir) throws Exception {
        Path input = dir.resolve("in.txt");
        // Columns are separated by two spaces, a tab and single spaces, and one data row has
        // leading spaces and follows a blank line. Under the \s+ delimiter the blank line is not a
        // row, so the count below is 3 (rs1, rs2, rs3).
        Files.writeString(input, "rsId  Gene.refGene geneId\ttranscriptId species pvalue\n"
                + "rs1 APOE 348 T1 human 0.1\n\n  rs2   PCSK9 255738 T2 human 0.2\nrs3 LDLR 3949 T3 human 0.3\n");
        QueryBuildRequest request = new QueryBuildRequest();
        request.setInputFile(input);
        // The delimiter is a regular expression, here any run of whitespace.
        request.setDelimiter("\\s+");

        new InputParser().parse(request, true);

        // Names come back in String order, where capital-letter "Gene.refGene" sorts before the
        // lower-case names.
        assertEquals(List.of("Gene.refGene", "geneId", "pvalue", "rsId", "species", "transcriptId"),
                List.copyOf(request.getInputNames()));
        assertEquals(3, request.getCount());
        // Map.of equality demands exactly these five keys, so pvalue gets no mapping at all,
        // unlike rsId after the re-parse below. The first parse had no traverse set and still
        // mapped rsId to Variant.
        assertEquals(Map.of("rsId", "Variant:rsId", "Gene.refGene", "Gene:geneName", "geneId", "Gene:geneId",
                "transcriptId", "Transcript:transcriptId", "species", "Gene:species"), guesses(request));
        assertFalse(isOpen(input));

        // The parsed request, input file and mappings included, serializes and reads back equal.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(request);
        }
        // The comparison relies on QueryBuildRequest.equals covering the fields that were read
        // back.
        assertEquals(request, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());

        // Without variants in the traverse an rs column is kept but left unmapped.
        request.setTraverse(GraphTraverse.GENE_TO_GENE);
        new InputParser().parse(request, true);
        assertEquals("null:null", guesses(request).get("rsId"));
    }
}
