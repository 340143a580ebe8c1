package org.lanlatra.query.service;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.lanlatra.io.reader.ReaderException;
import org.lanlatra.io.reader.ReaderFactory;
import org.lanlatra.io.reader.ReaderRequest;
import org.lanlatra.io.reader.StreamReader;
import org.lanlatra.query.dao.GraphAttribute;
import org.lanlatra.query.dao.GraphNode;
import org.lanlatra.query.dao.GraphTraverse;
import org.lanlatra.query.dao.MappedParameter;
import org.lanlatra.query.dao.QueryBuildRequest;

public class InputParser {
    // QueryBuildRequest is a request to build a query
    private QueryBuildRequest request;

    public InputParser() {
    }

    public InputParser(QueryBuildRequest request) {
        this.request = request;
    }

    public QueryBuildRequest parse(QueryBuildRequest queryRequest) throws IOException, ReaderException {
        return parse(queryRequest, false);
    }

    /**
     * Reads the input file as delimited CSV and records its column names and row count. With
     * defaultSelections set, it also replaces the mapped parameters with guesses based on the
     * column names.
     */
    public QueryBuildRequest parse(QueryBuildRequest queryRequest, boolean defaultSelections) throws IOException, ReaderException {
        this.request = queryRequest;

        ReaderRequest rreq = new ReaderRequest("Input File", request.getInputFile());
        rreq.setReaderHint("MapCSVReader");
        rreq.setDelimiter(request.getDelimiter());
        try (StreamReader<Map<String, String>> input = ReaderFactory.getReader(rreq)) {

            // Takes the column names from the first line and counts the lines of the input file
            Map<String, String> line1 = input.stream().findFirst().orElse(null);
            // An input file with no data rows gives no column names. The TreeSet sorts the column
            // names and drops duplicates.
            request.setInputNames(line1 == null ? new TreeSet<>() : new TreeSet<>(line1.keySet()));
            // The count comes from a separate stream() call, not from the one used to read the header
            // row.
            request.setCount(input.stream().count());
        }

        if(defaultSelections) this.defaultChosenNames();

        return request;
    }

    // Probable classes of names
    private static final List<Pattern> RS = new LinkedList<>();
    private static final List<Pattern> GENENAMES;
    private static final List<Pattern> GENEIDS;
    private static final List<Pattern> TRANSID;
    private static final List<Pattern> SPECIES;
    private static final List<Pattern> ALL;

    static {
        // Each pattern is applied with matches(), so it must cover the whole name. The trailing
        // ".*" allows suffixes: "rs_id" matches but "my_rs" does not.
        RS.add(Pattern.compile("(RS|rs).*"));
        RS.add(Pattern.compile("(snp|SNP).*"));

        GENENAMES = new LinkedList<>();
        GENENAMES.add(Pattern.compile("Gene\\.refGene"));
        GENENAMES.add(Pattern.compile("(symbol|SYMBOL).*"));
        GENENAMES.add(Pattern.compile("(sym|SYM).*"));
        GENENAMES.add(Pattern.compile("(genename|geneName|GENENAME).*"));
        GENENAMES.add(Pattern.compile("(gname|gName|GNAME).*"));

        GENEIDS = new LinkedList<>();
        // These patterns have no ".*", so only the exact names listed match. For example, "geneId"
        // matches but "gene_id" does not.
        GENEIDS.add(Pattern.compile("(gene|GENE)"));
        GENEIDS.add(Pattern.compile("(geneId|GENEID|geneid)"));

        TRANSID = new LinkedList<>();
        TRANSID.add(Pattern.compile("Trans\\.transId"));
        TRANSID.add(Pattern.compile("(transcriptid|transcriptId|TRANSCRIPTID).*"));
        TRANSID.add(Pattern.compile("(transid|transId|TRANSID).*"));

        SPECIES = new LinkedList<>();
        SPECIES.add(Pattern.compile("(species|SPECIES).*"));

        // ALL decides which columns get a parameter at all. A column can match ALL and still be
        // left unmapped by updateMappedParameter.
        ALL = new LinkedList<>();
        ALL.addAll(RS);
        ALL.addAll(GENENAMES);
        ALL.addAll(GENEIDS);
        ALL.addAll(TRANSID);
        ALL.addAll(SPECIES);
    }

    // Maps parameters from the input file to a proper graph node and attribute
    // TODO Currently only mapping the ones from the 'ALL' list at the top
    private void updateMappedParameter(MappedParameter param) {
        String name = param.getInputName();
        GraphTraverse trav = request.getTraverse();
        // The first matching class wins, so the order of these branches matters. An "rs..." name
        // on a traverse without variants matches no later class, so its node and attribute stay
        // null. The validator then rejects it. Because matches() runs first, a null traverse only
        // causes an error for names matching RS.
        if (matches(name, RS) && trav.isVariantTraverse()) {                    // If the parameter matches the 'RS' List defined above
            param.setAttribute(GraphAttribute.rsId);
            param.setNode(GraphNode.Variant);
        } else if (matches(name, GENENAMES)) {                                  // If the parameter matches the 'GENENAMES' List defined above
            param.setAttribute(GraphAttribute.geneName);
            param.setNode(GraphNode.Gene);
        } else if (matches(name, GENEIDS)) {                                    // If the parameter matches the 'GENEIDS' List defined above
            param.setAttribute(GraphAttribute.geneId);
            param.setNode(GraphNode.Gene);
        } else if (matches(name, TRANSID)) {                                    // If the parameter matches the 'TRANSID' List defined above
            param.setAttribute(GraphAttribute.transcriptId);
            param.setNode(GraphNode.Transcript);
        } else if (matches(name, SPECIES)) {                                    // If the parameter matches the 'SPECIES' List defined above
            param.setAttribute(GraphAttribute.species);
            param.setNode(GraphNode.Gene);
        }
    }

    // Sets values to be attempted to be used the in the QueryBuildRequest
    private void defaultChosenNames() {
        // We automatically select everything even if there is only one mapped parameter
        if (request.getInputNames() != null && request.getInputNames().size() > 0) {
            Collection<String> names = request.getInputNames();
            Collection<MappedParameter> sel = getProbableNames(names);
            // This replaces any mapped parameters already on the request instead of merging with
            // them.
            request.overrideMappedParameters(sel);
        }
    }

    // Creates mapped parameters for the names that match one of the probable classes of names
    Collection<MappedParameter> getProbableNames(Collection<String> names) {
        return names.stream().filter(name ->
                matches(name, ALL)
        ).map( name -> {
            return createMappedParameter(name);
        }).collect(Collectors.toSet());
    }

    public MappedParameter createMappedParameter(String name) {
        MappedParameter param = new MappedParameter();
        param.setInputName(name);
        updateMappedParameter(param);
        return param;
    }

    public void updateMappedParameters() {
        // The request must already hold a non-null mapped-parameter collection. Each parameter is
        // re-mapped from its input name alone, which overwrites node and attribute only when the
        // name matches a class.
        request.getMappedParameters().forEach(p -> updateMappedParameter(p));
    }

    private boolean matches(String name, List<Pattern> all) {
        return all.stream().anyMatch(pattern -> pattern.matcher(name).matches());
    }

    public QueryBuildRequest getRequest() {
        return request;
    }

    public void setRequest(QueryBuildRequest request) {
        this.request = request;
    }
}
