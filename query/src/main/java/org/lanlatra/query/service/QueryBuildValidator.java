package org.lanlatra.query.service;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.lanlatra.query.dao.GraphAttribute;
import org.lanlatra.query.dao.GraphNode;
import org.lanlatra.query.dao.GraphTraverse;
import org.lanlatra.query.dao.MappedParameter;
import org.lanlatra.query.dao.QueryBuildRequest;
import org.lanlatra.query.dao.Route;

public class QueryBuildValidator {

    // Validates the incoming QueryBuildRequest
    public void validate(QueryBuildRequest request) throws QueryBuildException {
        // Need to validate 'mapped parameters'
        // ie:: There should be no duplicates between nodes and attributes
        validateMappedParameters(request);
    }

    // Ensures the validity of the mapped parameters in the QueryBuildRequest
    private void validateMappedParameters(QueryBuildRequest request) throws QueryBuildException {
        Collection<MappedParameter> ps = request.getMappedParameters();
        // The order of the checks below matters. The repeat check reads
        // getAttribute().getAttributeName() when building its message, so a null attribute must
        // already have been rejected.
        if (ps == null || ps.size() < 1) {
            throw new QueryBuildException("There must be at least one mapped parameter from the input file!");
        }

        // Checking to make sure that all MappedParameters have both a GraphNode and an Attribute
        checkAllParametersSet(ps);

        // Checking the the selected Nodes/Attributes are different
        // TODO all attributes should only be able to be used once? or just ID values
        checkForIncorrectRepeats(ps);

        // Checking that the Nodes/Attributes are included in the graph traverse
        checkMappedParametersApplicableTraverse(request);
    }

    // Ensures that all mapped parameters correspond to a graph traverse or traverse defined by the user
    private void checkMappedParametersApplicableTraverse(QueryBuildRequest request) throws QueryBuildException {
        Collection<MappedParameter> ps = request.getMappedParameters();
        GraphTraverse trav = request.getTraverse();

        // Checks if there a traverse is selected
        if (trav == null) {
            // A missing traverse is reported only after every parameter has passed the
            // node/attribute and repeat checks.
            throw new QueryBuildException("A traverse through the graph must be specified!");
        }

        // Checks if there are variants in the graph.
        if (!trav.isVariantTraverse()) {
            // Check to make sure none of the mapped parameters are 'Variants'
            for (MappedParameter m : ps) {
                // Node and attribute are checked independently. A parameter with node Gene and
                // attribute rsId is rejected too.
                if (m.getNode() == GraphNode.Variant) {
                    throw new QueryBuildException("Cannot map '" + m.getInputName() + "' as a "
                            + GraphNode.Variant + " as there are no variants in the graph traverse.");
                }
                if (m.getAttribute() == GraphAttribute.rsId) {
                    throw new QueryBuildException("Cannot map '" + m.getInputName() + "' to '"
                            + GraphAttribute.rsId.getAttributeName() + "' as there are no variants in the graph traverse.");
                }
            }
        }

        // Checks if there are transcripts in the graph.
        if (trav != GraphTraverse.GENE_TO_GENE) {
            // Check that routes through the graph are defined
            Collection<Route> routes = request.getRoutes();
            // Routes are required for every traverse except GENE_TO_GENE, even when no parameter
            // maps to a transcript.
            if (routes == null || routes.isEmpty()) {
                throw new QueryBuildException("One or more routes through the graph must be specified!");
            }

            // Checks if there are any transcripts in the routes
            if (!Route.isTranscript(routes)) {
                // Check to make sure none of the mapped parameters are 'Transcripts'
                for (MappedParameter m : ps) {
                    if (m.getNode() == GraphNode.Transcript) {
                        throw new QueryBuildException("Cannot map '" + m.getInputName() + "' as a "
                                + GraphNode.Transcript + " as there are no transcripts in the graph traverse.");
                    }
                    if (m.getAttribute() == GraphAttribute.transcriptId) {
                        throw new QueryBuildException("Cannot map '" + m.getInputName() + "' to '"
                                + GraphAttribute.transcriptId.getAttributeName() + "' as there are no transcripts in the graph traverse.");
                    }
                }
            }
        }
    }

    // Making sure that there are not duplicate nodes or attributes
    private void checkForIncorrectRepeats(Collection<MappedParameter> ps) throws QueryBuildException {
        // TODO For now, only ensuring that the nodes and attributes only occur once
        Set<String> found = new HashSet<>();
        for (MappedParameter m : ps) {
            // The key combines node and attribute, for example "Gene:geneId". The same attribute
            // on two different nodes is allowed, but two columns both mapped to Gene:geneName are
            // rejected.
            String key = m.getNode() + ":" + m.getAttribute();
            if (found.contains(key)) {
                throw new QueryBuildException("The node '" + m.getNode() + "' and attribute '"
                        + m.getAttribute().getAttributeName() + "' can only be used once.");
            }
            found.add(key);
        }
    }

    // Makes sure that all nodes and attributes are defined within the mapped parameters
    private void checkAllParametersSet(Collection<MappedParameter> ps) throws QueryBuildException {
        for (MappedParameter m : ps) {
            // The node is tested before the attribute, so a parameter missing both reports only
            // the missing node.
            if (m.getNode() == null) {
                throw new QueryBuildException("The mapped parameter '" + m.getInputName() + "' has no graph node set.");
            }
            if (m.getAttribute() == null) {
                throw new QueryBuildException("The mapped parameter '" + m.getInputName() + "' has no graph attribute set.");
            }
        }
    }
}
