/*
 * Tests QueryGeneratorService, which turns a QueryBuildRequest into named Cypher queries:
 * generateQueries gives a map from route key to query, and generate gives "key = query" lines. It
 * also tests write, which lays out a run folder with script, input copy, JSON request and query
 * file. The request helper gives every test the same two mappings, routes and species filters, so
 * the expected text depends only on traverse, routes and tissue filters.
 */
package org.lanlatra.query.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanlatra.query.dao.FilterType;
import org.lanlatra.query.dao.GraphAttribute;
import org.lanlatra.query.dao.GraphNode;
import org.lanlatra.query.dao.GraphTraverse;
import org.lanlatra.query.dao.MappedParameter;
import org.lanlatra.query.dao.QueryBuildRequest;
import org.lanlatra.query.dao.Route;

class QueryGeneratorServiceTest {

    /**
     * A tissue filter on the from-side eQTL edge efrom: the lower-cased value is tested against
     * four edge properties with CONTAINS, joined by OR. BRAIN_TO does the same on the to-side edge
     * eto.
     */
    private static final String LIVER_FROM = "toLower(efrom.tissueName) CONTAINS 'liver' OR toLower(efrom.tissueFileName) CONTAINS 'liver'"
            + " OR toLower(efrom.tissueGroup) CONTAINS 'liver' OR toLower(efrom.uberon) CONTAINS 'liver'";
    private static final String BRAIN_TO = "toLower(eto.tissueName) CONTAINS 'brain' OR toLower(eto.tissueFileName) CONTAINS 'brain'"
            + " OR toLower(eto.tissueGroup) CONTAINS 'brain' OR toLower(eto.uberon) CONTAINS 'brain'";

    /**
     * The version given here is what write puts into query.sh as VERSION.
     */
    private final QueryGeneratorService service = new QueryGeneratorService("1.2.3");

    /**
     * GENE_SPECIES is added twice. In the expected query the first value lands on gfrom and the
     * second on gto, while the single VARIANT_SPECIES lands on vfrom only and vto stays
     * unfiltered.
     */
    private static QueryBuildRequest request(GraphTraverse traverse, Route... routes) {
        QueryBuildRequest request = new QueryBuildRequest();
        request.add(new MappedParameter("rs", GraphNode.Variant, GraphAttribute.rsId));
        request.add(new MappedParameter("tid", GraphNode.Transcript, GraphAttribute.transcriptId));
        request.add(routes);
        request.setTraverse(traverse);
        request.addFilter(FilterType.GENE_SPECIES, "Homo sapiens");
        request.addFilter(FilterType.GENE_SPECIES, "Mus musculus");
        request.addFilter(FilterType.VARIANT_SPECIES, "Homo sapiens");
        return request;
    }

    @Test
    void variantToVariantPairsEachStartWithEachEnd() {
        Map<String, String> queries = service.generateQueries(request(GraphTraverse.VARIANT_TO_VARIANT, Route.values()));

        // All routes give 2 start paths times 2 end paths, so 4 keys. The TreeSet sorts '[' before
        // 't', so the keys through [e] come first.
        assertEquals(List.of("v-[e]-g-g-[e]-v", "v-[e]-g-g-t-v", "v-t-g-g-[e]-v", "v-t-g-g-t-v"),
                new ArrayList<>(new TreeSet<>(queries.keySet())));
        // Each mapping becomes a property with a ${name} placeholder on its node: rs on vfrom and
        // tid on tfrom. The end variant vto carries no rsId constraint. RETURN lists each step's
        // attributes in path order, and the query ends with ';'.
        assertEquals("MATCH (vfrom:Variant{rsId: '${rs}',species: 'Homo sapiens'})--(tfrom:Transcript{transcriptId: '${tid}'})"
                + "--(gfrom:Gene{species: 'Homo sapiens'})-[link:ORTHOLOG{source: 'BAYLOR'}]-(gto:Gene{species: 'Mus musculus'})"
                + "-[eto:EQTL]-(vto:Variant) RETURN vfrom.rsId,tfrom.transcriptId,gfrom.geneName,gfrom.geneId,gfrom.species,"
                + "link.source,gto.geneName,gto.geneId,gto.species,eto.tissueName,eto.tissueFileName,eto.tissueGroup,"
                + "eto.uberon,eto.source,vto.rsId;", queries.get("v-t-g-g-[e]-v"));
    }

    @Test
    void oneSidedTraversesAddTheOneSidedPaths() {
        // One-sided traverses keep only half the path: VARIANT_TO_GENE stops at the gene pair, and
        // GENE_TO_VARIANT starts at it.
        assertEquals(Set.of("v-[e]-g-g", "v-t-g-g"),
                service.generateQueries(request(GraphTraverse.VARIANT_TO_GENE, Route.values())).keySet());
        assertEquals(Set.of("g-g-[e]-v", "g-g-t-v"),
                service.generateQueries(request(GraphTraverse.GENE_TO_VARIANT, Route.values())).keySet());

        QueryBuildRequest genes = request(GraphTraverse.GENE_TO_GENE, Route.values());
        // Replacing both mappings with one gene mapping leaves nothing on a variant or transcript.
        // Its geneName placeholder follows the species filter inside gfrom's braces, and generate
        // returns exactly one line.
        genes.overrideMappedParameters(List.of(new MappedParameter("sym", GraphNode.Gene, GraphAttribute.geneName)));
        assertEquals(List.of("g-g = MATCH (gfrom:Gene{species: 'Homo sapiens',geneName: '${sym}'})-[link:ORTHOLOG{source: 'BAYLOR'}]"
                + "-(gto:Gene{species: 'Mus musculus'}) RETURN gfrom.geneName,gfrom.geneId,gfrom.species,link.source,"
                + "gto.geneName,gto.geneId,gto.species;"), service.generate(genes));
    }

    @Test
    void tissueFiltersAreLoweredAndBothSidesMustHold() {
        QueryBuildRequest both = request(GraphTraverse.VARIANT_TO_VARIANT, Route.VEG, Route.GEV);
        // "Liver" is given in mixed case and appears as 'liver' in LIVER_FROM. With a filter on
        // each side, each filter is wrapped in parentheses and the two are joined by AND.
        both.addFilter(FilterType.FROM_EQTL_TISSUE, "Liver");
        both.addFilter(FilterType.TO_EQTL_TISSUE, "brain");
        assertTrue(service.generateQueries(both).get("v-[e]-g-g-[e]-v")
                .contains(" WHERE (" + LIVER_FROM + ") AND (" + BRAIN_TO + ") RETURN "));

        // A single filter is not parenthesised, and the from-side filter applies to every path
        // that starts through [e], whatever its end.
        QueryBuildRequest from = request(GraphTraverse.VARIANT_TO_VARIANT, Route.VEG, Route.GEV, Route.GTV);
        from.addFilter(FilterType.FROM_EQTL_TISSUE, "liver");
        Map<String, String> queries = service.generateQueries(from);
        assertTrue(queries.get("v-[e]-g-g-[e]-v").contains(" WHERE " + LIVER_FROM + " RETURN "));
        assertTrue(queries.get("v-[e]-g-g-t-v").contains(" WHERE " + LIVER_FROM + " RETURN "));

        // A to-side filter has nothing to act on in a path that ends through a transcript.
        QueryBuildRequest to = request(GraphTraverse.VARIANT_TO_VARIANT, Route.VEG, Route.GTV);
        to.addFilter(FilterType.TO_EQTL_TISSUE, "brain");
        // With the only filter dropped, no WHERE clause is written at all.
        assertFalse(service.generateQueries(to).get("v-[e]-g-g-t-v").contains("WHERE"));
    }

    @Test
    void writeLaysOutTheQueryFolder(@TempDir Path dir) throws Exception {
        // The input name variants.tsv gives the base name "variants" used for the JSON file and
        // the query file.
        Path input = dir.resolve("variants.tsv");
        Files.writeString(input, "rs\tother\nrs1001\tx\n");
        QueryBuildRequest request = request(GraphTraverse.VARIANT_TO_VARIANT, Route.VEG, Route.GEV);
        request.setInputFile(input);
        request.setDelimiter("\t");
        List<String> messages = new ArrayList<>();

        Path out = dir.resolve("out");
        service.write(request, out, messages::add);

        String script = Files.readString(out.resolve("query.sh"));
        assertTrue(script.contains("VERSION=1.2.3"));
        // The request's tab delimiter is written into the script in single quotes. The script
        // passes its three arguments on as input, query file and output.
        assertTrue(script.contains("java -jar $JAR -query -p -d '\t' -i $1 -q $2 -o $3"));
        assertTrue(script.contains("#    sbatch query.sh input/variants.tsv query/variants.cypher  output/"));
        // The input is copied unchanged into input/, and output/ is created empty for the script's
        // results.
        assertEquals(Files.readString(input), Files.readString(out.resolve("input/variants.tsv")));
        assertTrue(Files.readString(out.resolve("variants.json")).contains("\"traverse\" : \"VARIANT_TO_VARIANT\""));
        // The query file holds the same lines that generate returns for this request.
        assertEquals(service.generate(request), Files.readAllLines(out.resolve("query/variants.cypher")));
        assertTrue(Files.isDirectory(out.resolve("output")));
        // The last progress message passed to the consumer is "Complete".
        assertEquals("Complete", messages.get(messages.size() - 1));
    }
}
