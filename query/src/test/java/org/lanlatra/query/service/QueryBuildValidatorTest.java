/*
 * Checks QueryBuildValidator.validate one rule at a time, each rule with a request that breaks
 * only that rule and the exact message of the QueryBuildException it throws. A final test shows a
 * request with a variant and a transcript mapping passing under routes that include a transcript
 * step.
 */
package org.lanlatra.query.service;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.lanlatra.query.dao.GraphAttribute;
import org.lanlatra.query.dao.GraphNode;
import org.lanlatra.query.dao.GraphTraverse;
import org.lanlatra.query.dao.MappedParameter;
import org.lanlatra.query.dao.QueryBuildRequest;
import org.lanlatra.query.dao.Route;

class QueryBuildValidatorTest {

    /**
     * Builds the request in a fixed order: replace all mappings, add the routes, then set the
     * traverse, which may be null. It returns the refusal message and fails the test if validate
     * accepts the request.
     */
    private static String refusal(GraphTraverse traverse, List<Route> routes, MappedParameter... params) {
        QueryBuildRequest request = new QueryBuildRequest();
        request.overrideMappedParameters(List.of(params));
        request.add(routes.toArray(new Route[0]));
        request.setTraverse(traverse);
        return assertThrows(QueryBuildException.class, () -> new QueryBuildValidator().validate(request)).getMessage();
    }

    @Test
    void validateRefusesIncompleteOrMisplacedMappings() {
        MappedParameter rs = new MappedParameter("rs", GraphNode.Variant, GraphAttribute.rsId);
        // The same two routes serve most cases, so each refusal comes from the mappings or the
        // traverse alone.
        List<Route> veg = List.of(Route.VEG, Route.GEV);

        // With no mappings at all, validate refuses before looking at routes or traverse.
        assertEquals("There must be at least one mapped parameter from the input file!",
                refusal(GraphTraverse.VARIANT_TO_VARIANT, veg));
        assertEquals("The mapped parameter 'x' has no graph node set.",
                refusal(GraphTraverse.VARIANT_TO_VARIANT, veg, new MappedParameter("x", null, null)));
        assertEquals("The mapped parameter 'x' has no graph attribute set.",
                refusal(GraphTraverse.VARIANT_TO_VARIANT, veg, new MappedParameter("x", GraphNode.Gene, null)));
        // The same node and attribute pair is refused a second time even under another input name
        // (rs and snp).
        assertEquals("The node 'Variant' and attribute 'rsId' can only be used once.",
                refusal(GraphTraverse.VARIANT_TO_VARIANT, veg, rs, new MappedParameter("snp", GraphNode.Variant, GraphAttribute.rsId)));
        assertEquals("A traverse through the graph must be specified!", refusal(null, veg, rs));
        // A Variant node is refused under GENE_TO_GENE. The next case shows that a Gene node
        // carrying the rsId attribute is refused too, with a message naming the attribute instead
        // of the node.
        assertEquals("Cannot map 'rs' as a Variant as there are no variants in the graph traverse.",
                refusal(GraphTraverse.GENE_TO_GENE, veg, rs));
        assertEquals("Cannot map 'g' to 'rsId' as there are no variants in the graph traverse.",
                refusal(GraphTraverse.GENE_TO_GENE, veg, new MappedParameter("g", GraphNode.Gene, GraphAttribute.rsId)));
        // GEV is given, yet the message says no route was specified. So for VARIANT_TO_GENE a
        // route that does not fit the traverse does not count.
        assertEquals("One or more routes through the graph must be specified!",
                refusal(GraphTraverse.VARIANT_TO_GENE, List.of(Route.GEV), rs));
        // VEG and GEV have no transcript step, so both a Transcript node and a transcriptId
        // attribute are refused.
        assertEquals("Cannot map 't' as a Transcript as there are no transcripts in the graph traverse.",
                refusal(GraphTraverse.VARIANT_TO_VARIANT, veg, rs, new MappedParameter("t", GraphNode.Transcript, GraphAttribute.transcriptId)));
        assertEquals("Cannot map 't' to 'transcriptId' as there are no transcripts in the graph traverse.",
                refusal(GraphTraverse.VARIANT_TO_VARIANT, veg, rs, new MappedParameter("t", GraphNode.Gene, GraphAttribute.transcriptId)));
    }

    /**
     * setTraverse is never called here, yet validate accepts the request. refusal(null, ...) sets
     * the traverse to null after adding the routes and is refused for it.
     */
    @Test
    void validateAcceptsMappingsThatFitTheRoutes() {
        QueryBuildRequest request = new QueryBuildRequest();
        request.add(new MappedParameter("rs", GraphNode.Variant, GraphAttribute.rsId));
        request.add(new MappedParameter("t", GraphNode.Transcript, GraphAttribute.transcriptId));
        request.add(Route.VTG, Route.GEV);
        assertDoesNotThrow(() -> new QueryBuildValidator().validate(request));
    }
}
