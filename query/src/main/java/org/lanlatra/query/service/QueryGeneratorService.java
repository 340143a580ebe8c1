/*
 * Turns a QueryBuildRequest into Cypher MATCH queries and writes a runnable job directory around
 * them. write makes input, query and output folders, writes a batch shell script, copies the input
 * file, exports the request as JSON and stores the generated queries. generateQueries picks path
 * shapes from the traverse type and routes. Each shape method fills a LinkedHashMap of key to
 * entity in walk order and hands it to createCypher. createCypher renders each entity as a node or
 * relationship pattern, adds optional eQTL tissue filters, and builds the RETURN list from
 * importantNameMap.
 */
package org.lanlatra.query.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanMap;
import org.apache.commons.io.FilenameUtils;
import org.lanlatra.domain.EQTL;
import org.lanlatra.domain.Entity;
import org.lanlatra.domain.Gene;
import org.lanlatra.domain.Ortholog;
import org.lanlatra.domain.Transcript;
import org.lanlatra.domain.Variant;
import org.lanlatra.query.dao.FilterType;
import org.lanlatra.query.dao.GraphAttribute;
import org.lanlatra.query.dao.GraphNode;
import org.lanlatra.query.dao.GraphTraverse;
import org.lanlatra.query.dao.MappedParameter;
import org.lanlatra.query.dao.QueryBuildRequest;
import org.lanlatra.query.dao.Route;

/**
 * You take a {@link QueryBuildRequest} and break it down into useable Neo4j Cypher queries.
 */
public class QueryGeneratorService {

	/**
	 * Per entity class, the properties listed in the RETURN clause; EQTL's list minus "source" is
	 * also what tissue filters search. toNames reads it with no null check, so every class placed
	 * in a path needs an entry.
	 */
	private static Map<Class<? extends Entity>, Collection<String>> importantNameMap = null;

	/**
	 * Used both as the written file's name and in the usage and example lines inside the script.
	 */
	private String scriptName = "query.sh";

	/**
	 * The program version that the written script runs.
	 */
	private final String version;

	public QueryGeneratorService() {
		// The default version string ends up in the script's VERSION line.
		this("0.0.6");
	}

	public QueryGeneratorService(String version) {
		this.version = version;
	}

	static {
		Map<Class<? extends Entity>, Collection<String>> tmp = new HashMap<Class<? extends Entity>, Collection<String>>();
		tmp.put(Variant.class, Arrays.asList("rsId"));
		tmp.put(EQTL.class, Arrays.asList("tissueName", "tissueFileName", "tissueGroup", "uberon", "source"));
		tmp.put(Transcript.class, Arrays.asList("transcriptId"));
		tmp.put(Ortholog.class, Arrays.asList("source"));
		tmp.put(Gene.class, Arrays.asList("geneName", "geneId", "species"));

		importantNameMap = Collections.unmodifiableMap(tmp);
	}

	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Steps run in a fixed order: folders, script, input copy, JSON export, queries. An
	 * IOException stops the remaining steps and leaves earlier files in place; a rerun replaces
	 * the copied input.
	 */
	public void write(QueryBuildRequest request, Path dir, Consumer<String> msgConsumer) throws IOException {

		msgConsumer.accept("Building directory structure...");

		Path input = dir.resolve("input");
		input.toFile().mkdirs();
		msgConsumer.accept("Created " + input);

		Path qdir = dir.resolve("query");
		qdir.toFile().mkdirs();
		msgConsumer.accept("Created " + qdir);

		Path output = dir.resolve("output");
		output.toFile().mkdirs();
		msgConsumer.accept("Created " + output);

		msgConsumer.accept("Building files...");

		// shell script
		Path script = writeScript(request, dir);
		msgConsumer.accept("Wrote " + script);

		// copy input
		String inputName = request.getInputFile().getFileName().toString();
		Files.copy(request.getInputFile(), input.resolve(inputName), StandardCopyOption.REPLACE_EXISTING);
		msgConsumer.accept("Copied " + inputName);

		// query json
		String fileStub = FilenameUtils.getBaseName(request.getInputFile().getFileName().toString());
		Path jsonFile = dir.resolve(fileStub + ".json");
		mapper.writerWithDefaultPrettyPrinter().writeValue(jsonFile.toFile(), request);
		msgConsumer.accept("Exported " + jsonFile.getFileName());

		// queries
		List<String> cypher = generate(request);
		msgConsumer.accept("Generated queries in " + qdir);
		// queries are a single file
		Files.write(qdir.resolve(fileStub + ".cypher"), cypher);

		msgConsumer.accept("Complete");
	}

	/**
	 * Flattens the map into "name = query" lines, e.g. "g-g = MATCH ...;". Line order follows the
	 * HashMap from generateQueries, so it is not fixed.
	 */
	public List<String> generate(QueryBuildRequest request) {

		Map<String, String> queries = generateQueries(request);
		return queries.entrySet().stream()
				.map(e -> e.getKey() + " = " + e.getValue())
				.collect(Collectors.toList());
	}

	/**
	 * @return A map of queries and their names i.e: <code> n->m : MATCH (n:Gene) RETURN n,m; </code>
	 */
	public Map<String, String> generateQueries(QueryBuildRequest request) {
		// Every shape has its own name, so no putAll below overwrites another query.
		Map<String, String> ret = new HashMap<String, String>();

		GraphTraverse traverse = request.getTraverse();

		// Gene-to-gene ignores the routes and yields only the single g-g query.
		if (traverse == GraphTraverse.GENE_TO_GENE) {

			ret.putAll(createGeneGene("g-g", request));

		} else {

			Collection<Route> routes = request.getRoutes();

			// Each pair of a from-side route (VEG via eQTL, VTG via transcript) and a to-side
			// route (GEV, GTV) gives one full variant-gene-gene-variant path.
			if (routes.contains(Route.VEG) && routes.contains(Route.GEV)) {
				ret.putAll(veggev("v-[e]-g-g-[e]-v", request));
			}

			if (routes.contains(Route.VEG) && routes.contains(Route.GTV)) {
				ret.putAll(veggtv("v-[e]-g-g-t-v", request));
			}

			if (routes.contains(Route.VTG) && routes.contains(Route.GEV)) {
				ret.putAll(vtggev("v-t-g-g-[e]-v", request));
			}

			if (routes.contains(Route.VTG) && routes.contains(Route.GTV)) {
				ret.putAll(vtggtv("v-t-g-g-t-v", request));
			}

			// Half paths ending or starting at a gene are added for every traverse type except
			// variant-to-variant.
			if (traverse != GraphTraverse.VARIANT_TO_VARIANT) {

				if (routes.contains(Route.VEG)) {
					ret.putAll(vegg("v-[e]-g-g", request));
				}

				if (routes.contains(Route.VTG)) {
					ret.putAll(vtgg("v-t-g-g", request));
				}

				if (routes.contains(Route.GEV)) {
					ret.putAll(ggev("g-g-[e]-v", request));
				}

				if (routes.contains(Route.GTV)) {
					ret.putAll(ggtv("g-g-t-v", request));
				}
			}
		}

		return ret;
	}

	/**
	 * Create (gfrom)-[link]-(gto)
	 */
	private Map<String, String> createGeneGene(String name, QueryBuildRequest request) {

		// Insertion order is walk order, and createCypher rejects any other map type.
		Map<String, Entity> path = new LinkedHashMap<String, Entity>();
		createGeneGene(request, path);

		return createCypher(name, request, path);
	}

	/**
	 * Create (gfrom)-[link]-(gto)
	 */
	private void createGeneGene(QueryBuildRequest request, Map<String, Entity> path) {

		// With GENE_SPECIES filters [human, mouse], gfrom gets human and gto mouse. With only
		// [human], index 1 fails, so gto's species stays null and is left out of its pattern.
		Gene gfrom = new Gene();
		gfrom.setGeneName(asExpand(find(request.getMappedParameters(), GraphNode.Gene, GraphAttribute.geneName)));
		gfrom.setGeneId(asExpand(find(request.getMappedParameters(), GraphNode.Gene, GraphAttribute.geneId)));
		gfrom.setSpecies(getFirstSingleFilterValue(request, FilterType.GENE_SPECIES, 0));
		path.put("gfrom", gfrom);

		Ortholog link = new Ortholog();
		link.setSource("BAYLOR");
		path.put("link", link);

		Gene gto = new Gene();
		gto.setSpecies(getFirstSingleFilterValue(request, FilterType.GENE_SPECIES, 1));
		path.put("gto", gto);
	}

	/**
	 * Create (g-g-t-v)
	 */
	private Map<String, String> ggtv(String name, QueryBuildRequest request) {

		// Keys become Cypher variables, so tto and vto must stay distinct from gfrom, link and gto
		// added by createGeneGene.
		Map<String, Entity> path = new LinkedHashMap<String, Entity>();
		createGeneGene(request, path);

		Transcript trans = new Transcript();
		trans.setTranscriptId(asExpand(find(request.getMappedParameters(), GraphNode.Transcript, GraphAttribute.transcriptId)));
		path.put("tto", trans);

		Variant vto = new Variant();
		// Index 1 of VARIANT_SPECIES is the to-side; vfrom in other shapes uses index 0.
		vto.setSpecies(getFirstSingleFilterValue(request, FilterType.VARIANT_SPECIES, 1));
		path.put("vto", vto);

		return createCypher(name, request, path);
	}

	/**
	 * Create (g-g-[e]-v)
	 */
	private Map<String, String> ggev(String name, QueryBuildRequest request) {

		Map<String, Entity> path = new LinkedHashMap<String, Entity>();
		createGeneGene(request, path);

		EQTL eto = new EQTL();
		// No value is set on eto here; only the tissue filters in createCypher can narrow it.
		path.put("eto", eto);

		Variant vto = new Variant();
		vto.setSpecies(getFirstSingleFilterValue(request, FilterType.VARIANT_SPECIES, 1));
		path.put("vto", vto);

		return createCypher(name, request, path);
	}

	/**
	 * Create (v-t-(gfrom)-[link]-(gto))
	 */
	private Map<String, String> vtgg(String name, QueryBuildRequest request) {

		Map<String, Entity> path = new LinkedHashMap<String, Entity>();

		Variant vfrom = new Variant();
		vfrom.setRsId(asExpand(find(request.getMappedParameters(), GraphNode.Variant, GraphAttribute.rsId)));
		vfrom.setSpecies(getFirstSingleFilterValue(request, FilterType.VARIANT_SPECIES, 0));
		path.put("vfrom", vfrom);

		Transcript trans = new Transcript();
		trans.setTranscriptId(asExpand(find(request.getMappedParameters(), GraphNode.Transcript, GraphAttribute.transcriptId)));
		path.put("tfrom", trans);

		// Called after vfrom and tfrom so the map order reads v, t, gfrom, link, gto.
		createGeneGene(request, path);

		return createCypher(name, request, path);
	}

	/**
	 * Create (v-[e]-(gfrom)-[link]-(gto))
	 */
	private Map<String, String> vegg(String name, QueryBuildRequest request) {

		Map<String, Entity> path = new LinkedHashMap<String, Entity>();

		Variant vfrom = new Variant();
		vfrom.setRsId(asExpand(find(request.getMappedParameters(), GraphNode.Variant, GraphAttribute.rsId)));
		vfrom.setSpecies(getFirstSingleFilterValue(request, FilterType.VARIANT_SPECIES, 0));
		path.put("vfrom", vfrom);

		EQTL efrom = new EQTL();
		path.put("efrom", efrom);

		createGeneGene(request, path);

		return createCypher(name, request, path);
	}

	/**
	 * Create (v-t-(gfrom)-[link]-(gto)-t-v)
	 */
	private Map<String, String> vtggtv(String name, QueryBuildRequest request) {

		Map<String, Entity> path = new LinkedHashMap<String, Entity>();

		Variant vfrom = new Variant();
		vfrom.setRsId(asExpand(find(request.getMappedParameters(), GraphNode.Variant, GraphAttribute.rsId)));
		vfrom.setSpecies(getFirstSingleFilterValue(request, FilterType.VARIANT_SPECIES, 0));
		path.put("vfrom", vfrom);

		Transcript tfrom = new Transcript();
		tfrom.setTranscriptId(asExpand(find(request.getMappedParameters(), GraphNode.Transcript, GraphAttribute.transcriptId)));
		path.put("tfrom", tfrom);

		createGeneGene(request, path);

		Transcript tto = new Transcript();
		// Uses the same mapped column as tfrom, so both transcripts get the same placeholder.
		tto.setTranscriptId(asExpand(find(request.getMappedParameters(), GraphNode.Transcript, GraphAttribute.transcriptId)));
		path.put("tto", tto);

		Variant vto = new Variant();
		vto.setSpecies(getFirstSingleFilterValue(request, FilterType.VARIANT_SPECIES, 1));
		path.put("vto", vto);

		return createCypher(name, request, path);
	}

	/**
	 * Create (v-t-(gfrom)-[link]-(gto)-[e]-v)
	 */
	private Map<String, String> vtggev(String name, QueryBuildRequest request) {

		Map<String, Entity> path = new LinkedHashMap<String, Entity>();

		Variant vfrom = new Variant();
		vfrom.setRsId(asExpand(find(request.getMappedParameters(), GraphNode.Variant, GraphAttribute.rsId)));
		vfrom.setSpecies(getFirstSingleFilterValue(request, FilterType.VARIANT_SPECIES, 0));
		path.put("vfrom", vfrom);

		Transcript trans = new Transcript();
		trans.setTranscriptId(asExpand(find(request.getMappedParameters(), GraphNode.Transcript, GraphAttribute.transcriptId)));
		path.put("tfrom", trans);

		createGeneGene(request, path);

		EQTL eto = new EQTL();
		path.put("eto", eto);

		Variant vto = new Variant();
		vto.setSpecies(getFirstSingleFilterValue(request, FilterType.VARIANT_SPECIES, 1));
		path.put("vto", vto);

		return createCypher(name, request, path);
	}

	/**
	 * Create (v-[e]-(gfrom)-[link]-(gto)-t-v)
	 */
	private Map<String, String> veggtv(String name, QueryBuildRequest request) {

		Map<String, Entity> path = new LinkedHashMap<String, Entity>();

		Variant vfrom = new Variant();
		vfrom.setRsId(asExpand(find(request.getMappedParameters(), GraphNode.Variant, GraphAttribute.rsId)));
		vfrom.setSpecies(getFirstSingleFilterValue(request, FilterType.VARIANT_SPECIES, 0));
		path.put("vfrom", vfrom);

		EQTL efrom = new EQTL();
		path.put("efrom", efrom);

		createGeneGene(request, path);

		Transcript trans = new Transcript();
		trans.setTranscriptId(asExpand(find(request.getMappedParameters(), GraphNode.Transcript, GraphAttribute.transcriptId)));
		path.put("tto", trans);

		Variant vto = new Variant();
		vto.setSpecies(getFirstSingleFilterValue(request, FilterType.VARIANT_SPECIES, 1));
		path.put("vto", vto);

		return createCypher(name, request, path);
	}

	/**
	 * Create (v-[e]-(gfrom)-[link]-(gto)-[e]-v)
	 */
	private Map<String, String> veggev(String name, QueryBuildRequest request) {

		Map<String, Entity> path = new LinkedHashMap<String, Entity>();

		Variant vfrom = new Variant();
		vfrom.setRsId(asExpand(find(request.getMappedParameters(), GraphNode.Variant, GraphAttribute.rsId)));
		vfrom.setSpecies(getFirstSingleFilterValue(request, FilterType.VARIANT_SPECIES, 0));
		path.put("vfrom", vfrom);

		EQTL efrom = new EQTL();
		path.put("efrom", efrom);

		createGeneGene(request, path);

		EQTL eto = new EQTL();
		path.put("eto", eto);

		Variant vto = new Variant();
		vto.setSpecies(getFirstSingleFilterValue(request, FilterType.VARIANT_SPECIES, 1));
		path.put("vto", vto);

		return createCypher(name, request, path);
	}

	/**
	 * Produces one entry, name to query. For g-g: MATCH (gfrom:Gene{...})-[link:ORTHOLOG{source:
	 * 'BAYLOR'}]-(gto:Gene{...}) RETURN
	 * gfrom.geneName,gfrom.geneId,gfrom.species,link.source,gto.geneName,gto.geneId,gto.species;
	 */
	private Map<String, String> createCypher(String name, QueryBuildRequest request, Map<String, Entity> path) {

		if (!(path instanceof LinkedHashMap<?, ?>)) {
			throw new IllegalArgumentException("Only maps with predictable iteration order are allowed.");
		}

		Map<String, String> ret = new LinkedHashMap<String, String>();

		StringBuilder b = new StringBuilder("MATCH ");
		// Entries are joined with "-". A Transcript carries its own dashes, so a node next to it
		// is joined by "--", e.g. (vfrom:Variant)--(tfrom:Transcript)--(gfrom:Gene).
		for (Iterator<String> it = path.keySet().iterator(); it.hasNext();) {
			String key = it.next();

			b.append(toCypher(key, path.get(key)));

			if (it.hasNext()) {
				b.append("-");
			}
		}

		// extract any eqtl filtering clauses
		List<Entity> ents = new ArrayList<Entity>(path.values());
		// Tissue filtering applies only when the path holds an EQTL and the request reports tissue
		// filters through containsFilters.
		if (hasEqtl(path) && request.containsFilters(FilterType.FROM_EQTL_TISSUE, FilterType.TO_EQTL_TISSUE)) {
			// Every path has at least three entries, so indices 1 and size-2 exist. An EQTL at
			// index 1 follows vfrom (v-[e] shapes); one at size-2 precedes vto.
			boolean from = EQTL.class.equals(ents.get(1).getClass()) && request.containsFilters(FilterType.FROM_EQTL_TISSUE);
			boolean to = EQTL.class.equals(ents.get(ents.size() - 2).getClass()) && request.containsFilters(FilterType.TO_EQTL_TISSUE);

			if (from || to) {
				b.append(" WHERE ");
			}
			if (from && to) {
				b.append("(");
			}

			// Every EQTL attribute except source is searched for each tissue value. With four
			// names and tissues [liver, lung], the clause has eight CONTAINS terms. A side's terms
			// join into an OR chain; with filters on both sides, the two chains must both hold:
			// (from terms) AND (to terms).
			List<String> anames = importantNameMap.get(EQTL.class)
					.stream()
					.filter(n -> !"source".equals(n))
					.collect(Collectors.toList());

			if (from) {
				Collection<String> tvals = request.getFilters().get(FilterType.FROM_EQTL_TISSUE);
				for (String tval : tvals) {
					appendTissue(b, "efrom", tval, anames);
				}
			}
			if (from && to) {
				// Strips the trailing " OR " (four characters) of the from chain before opening
				// the to group.
				b.delete(b.length() - 4, b.length());
				b.append(") AND (");
			}
			if (to) {
				Collection<String> tvals = request.getFilters().get(FilterType.TO_EQTL_TISSUE);
				for (String tval : tvals) {
					appendTissue(b, "eto", tval, anames);
				}
			}

			// Strips the last chain's trailing " OR ", which appendTissue always leaves.
			if (b.toString().endsWith(" OR ")) {
				b.delete(b.length() - 4, b.length());
			}
			if (from && to) {
				b.append(")");
			}
		}

		// Each entity adds its important names, e.g. "vfrom.rsId,efrom.tissueName,...".
		b.append(" RETURN ");
		for (Iterator<String> it = path.keySet().iterator(); it.hasNext();) {
			String key = it.next();

			b.append(toNames(key, path.get(key)));

			if (it.hasNext()) {
				b.append(",");
			}
		}

		b.append(";");

		ret.put(name, b.toString());

		return ret;
	}

	/**
	 * Adds one term per attribute name, each ending in " OR ", for the caller to trim. Both sides
	 * are lower-cased, so tissue "Liver" matches a stored "Adult liver" by substring.
	 */
	private void appendTissue(StringBuilder b, String nodeName, String tval, List<String> anames) {

		for (String aname : anames) {
			b.append("toLower(");
			b.append(nodeName);
			b.append(".");
			b.append(aname);
			b.append(") CONTAINS '");
			b.append(escape(tval.toLowerCase()));
			b.append("' OR ");
		}
	}

	/**
	 * Escapes backslashes and single quotes so the value stays inside a Cypher string literal.
	 */
	private String escape(String value) {
		// Null passes through unchanged.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first; otherwise the backslash added before each quote would be
		// doubled too. a'b becomes a\'b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Compares exact classes, so a subclass of EQTL would not count.
	 */
	private boolean hasEqtl(Map<String, Entity> path) {
		return path.values().stream().anyMatch(e -> EQTL.class.equals(e.getClass()));
	}

	/**
	 * Example: a Variant with rsId "${rs}" renders as (vfrom:Variant{rsId: '${rs}'}); an EQTL
	 * renders in brackets with an upper-case type, [efrom:EQTL]. Property order follows a HashMap
	 * and may vary.
	 */
	private String toCypher(String key, Entity val) {

		StringBuilder b = new StringBuilder();

		if (val instanceof Transcript) {
			b.append("-");
		}
		b.append(isNode(val) ? "(" : "[");
		b.append(key);
		b.append(":");
		String className = val.getClass().getSimpleName();
		b.append(isNode(val) ? className : className.toUpperCase());

		Map<Object, Object> map = new HashMap<Object, Object>();
		// BeanMap exposes every readable bean property, including "class", so removeNonAttributes
		// filters the result before rendering.
		map.putAll(new BeanMap(val));
		removeNonAttributes(map);
		if (map.size() > 0) {
			b.append("{");

			for (Iterator<Object> it = map.keySet().iterator(); it.hasNext();) {
				Object k = it.next();
				Object v = map.get(k);
				// Blank strings survive removeNonAttributes and are skipped here, so no
				// empty-string property is emitted.
				if (v == null
						|| v.toString().isBlank()
						|| (v instanceof Collection<?> && ((Collection<?>) v).isEmpty())) {
					continue;
				}

				b.append(k);
				b.append(": '");
				b.append(escape(v.toString()));
				b.append("'");

				if (it.hasNext()) {
					b.append(",");
				}
			}

			// A value skipped above may have been the last, leaving its separator behind.
			if (b.charAt(b.length() - 1) == ',') {
				b.deleteCharAt(b.length() - 1);
			}
			b.append("}");
		}

		b.append(isNode(val) ? ")" : "]");

		if (val instanceof Transcript) {
			b.append("-");
		}

		return b.toString();
	}

	/**
	 * Removes through the iterator to avoid a ConcurrentModificationException while walking the
	 * key set.
	 */
	private void removeNonAttributes(Map<Object, Object> map) {

		for (Iterator<Object> it = map.keySet().iterator(); it.hasNext();) {
			Object k = it.next();
			Object v = map.get(k);

			if (isNonAttribute(k, v)) {
				it.remove();
			}
		}
	}

	/**
	 * Returns true for keys to drop: nulls, empty collections or arrays, a fixed set of keys,
	 * listed numeric fields equal to zero, and every Boolean. If a listed key holds another type,
	 * e.g. "end" not being an Integer, the cast throws, is caught, and the key is dropped.
	 */
	private boolean isNonAttribute(Object key, Object val) {

		try {

			if (val == null) {
				return true; //not a thing
			} else if (val instanceof Collection<?> && ((Collection<?>) val).isEmpty()) {
				return true; //not a thing
			} else if (val.getClass().isArray() && Array.getLength(val) < 1) {
				return true; //not a thing
			} else if ("class".equals(key)) {
				return true; //always the class
			} else if ("header".equals(key)) {
				return true;
			} else if ("delimiter".equals(key)) {
				return true;
			} else if ("end".equals(key) && ((Integer) val).intValue() == 0) {
				return true; //zero placeholder
			} else if ("start".equals(key) && ((Integer) val).intValue() == 0) {
				return true; //zero placeholder
			} else if ("build".equals(key) && ((Long) val).longValue() == 0l) {
				return true; //zero placeholder
			} else if ("altAlleleFreq".equals(key) && ((Float) val).floatValue() == 0.0) {
				return true; //zero placeholder
			} else if ("slope".equals(key) && ((Double) val).doubleValue() == 0.0) {
				return true; //zero placeholder
			} else if ("hgnc".equals(key)) {
				return true;
			} else if ("mgi".equals(key)) {
				return true;
			}

			if (val instanceof Boolean) {
				return true;
			}

			return false;
		} catch (Exception ne) {
			return true;
		}
	}

	/**
	 * Anything else in a path, such as EQTL or Ortholog, is rendered as a bracketed relationship.
	 */
	private boolean isNode(Entity val) {
		return (val instanceof Variant || val instanceof Gene || val instanceof Transcript);
	}

	/**
	 * Example: key "link" on an Ortholog gives "link.source"; on a Gene,
	 * "gfrom.geneName,gfrom.geneId,gfrom.species".
	 */
	private String toNames(String key, Entity val) {

		Collection<String> inames = importantNameMap.get(val.getClass());

		StringBuilder b = new StringBuilder();
		for (Iterator<String> it = inames.iterator(); it.hasNext();) {
			String name = it.next();

			b.append(key);
			b.append(".");
			b.append(name);

			if (it.hasNext()) {
				b.append(",");
			}
		}

		return b.toString();
	}

	/**
	 * Wraps a mapped input name as a placeholder, "rs" to "${rs}". Null or blank gives null, which
	 * removeNonAttributes then drops from the pattern.
	 */
	private String asExpand(String name) {
		if (name == null || name.isBlank()) {
			return null;
		}

		return "${" + name + "}";
	}

	/**
	 * Returns the value at the first listed index that exists in the filter's iteration order.
	 * Filters [human] with index 1 throw, the exception is caught, and null is returned; a missing
	 * or empty filter also gives null.
	 */
	private String getFirstSingleFilterValue(QueryBuildRequest request, FilterType type, int... indices) {

		Collection<String> c = request.getFilters().get(type);
		if (c != null && !c.isEmpty()) {
			for (int index : indices) {
				try {
					return new ArrayList<String>(c).get(index);
				} catch (Exception ne) {
					// try the next index
				}
			}

			return null;
		} else {
			return null;
		}
	}

	/**
	 * Takes the first parameter mapped to this node and attribute; null when none is mapped.
	 */
	private String find(Collection<MappedParameter> mp, GraphNode n, GraphAttribute a) {

		return mp.stream()
				.filter(m -> m.getNode() == n && m.getAttribute() == a)
				.findFirst()
				.map(m -> m.getInputName())
				.orElse(null);
	}

	/**
	 * Overwrites any existing script. The script takes three positional arguments: input file,
	 * query file and output directory, passed on as $1, $2, $3.
	 */
	private Path writeScript(QueryBuildRequest request, Path dir) throws IOException {

		Path scriptPath = dir.resolve(scriptName);

		try (BufferedWriter w = Files.newBufferedWriter(scriptPath)) {

			w.write("#!/bin/bash");
			w.newLine();
			w.write("#SBATCH --job-name=graph-query");
			w.newLine();
			w.write("#SBATCH --mail-type=BEGIN,END");
			w.newLine();
			w.write("#SBATCH --ntasks=1");
			w.newLine();
			w.write("#SBATCH -t 72:00:00");
			w.newLine();
			w.write("#SBATCH --cpus-per-task=32");
			w.newLine();
			w.write("#SBATCH --output=logs/%x.%j.out");
			w.newLine();
			w.write("#SBATCH --error=logs/%x.%j.err");
			w.newLine();
			w.write("#SBATCH --mem=8G");
			w.newLine();

			w.newLine();
			w.write("# Run this script with sbatch:");
			w.newLine();
			w.write("#    sbatch " + scriptName + " <INPUT> <QUERY> <OUTPUT-DIRECTORY>");
			w.newLine();
			w.write("# In this case:");
			w.newLine();
			w.write("#    " + generateCommandLine(request));
			w.newLine();
			w.newLine();

			w.write("# You need >=Java11 on the path. Do a 'java -version' to check this. Java8 will NOT do.");
			w.newLine();
			w.newLine();

			w.write("# Get the jar file which is the main service, this can be 100Mb or more so we use the -nc switch on wget");
			w.newLine();
			// The version given to the constructor picks which engine jar wget downloads and java
			// runs.
			w.write("VERSION=" + version);
			w.newLine();
			w.write(
					"wget -nc --retry-connrefused --tries=0 --timeout=5 https://repo1.maven.org/maven2/org/lanlatra/gweaver-query-engine/$VERSION/gweaver-query-engine-$VERSION-jar-with-dependencies.jar");
			w.newLine();

			w.newLine();
			w.newLine();
			w.write("JAR=gweaver-query-engine-$VERSION-jar-with-dependencies.jar");
			w.newLine();

			w.newLine();
			w.newLine();
			w.newLine();
			String delim = request.getDelimiter();
			// Quoting keeps a tab or other delimiter character intact as a single argument.
			w.write("java -jar $JAR -query -p -d " + shellQuote(delim) + " -i $1 -q $2 -o $3");
			w.newLine();
		}

		return scriptPath;
	}

	/**
	 * Wraps a value in single quotes so that bash passes it through literally.
	 */
	private String shellQuote(String value) {
		// Inside single quotes bash treats everything literally; each embedded quote becomes '\''
		// so it closes, adds an escaped quote and reopens. a'b becomes 'a'\''b'. A null value
		// becomes 'null'.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * For input "genes.tsv" this yields "sbatch query.sh input/genes.tsv query/genes.cypher
	 * output/", matching the layout write creates.
	 */
	private String generateCommandLine(QueryBuildRequest request) {

		StringBuilder b = new StringBuilder();

		b.append("sbatch " + scriptName + " input/");
		b.append(request.getInputFile().getFileName().toString());
		b.append(" query/");

		String fileStub = FilenameUtils.getBaseName(request.getInputFile().getFileName().toString());
		b.append(fileStub + ".cypher ");
		b.append(" output/");

		return b.toString();
	}

}
