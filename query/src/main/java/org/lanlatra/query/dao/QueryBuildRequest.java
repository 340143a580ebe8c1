/*
 * Mutable, serializable description of a query to build: input file or values, column mappings,
 * per-type filter texts, the traverse and the allowed routes. The collections are created lazily,
 * so the mapped-parameter and filter getters never return null. The filter helpers insert an empty
 * list for any type they touch, and setTraverse prunes routes added earlier that do not fit the
 * new traverse. The Path field is written by hand in writeObject and read in readObject, and the
 * two must stay in step.
 */
package org.lanlatra.query.dao;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Request to build a query.
 */
public class QueryBuildRequest implements Serializable {
        

    private static final long serialVersionUID = 7005980371873173414L;
    
    private String delimiter = ",";
    // A Path is not Serializable: writeObject and readObject carry it as text.
    private transient Path inputFile;
    private Collection<String> inputValues;

    private Collection<String> inputNames;
    private Collection<MappedParameter> mappedParameters;
    private Map<FilterType, Collection<String>> filters;
    private GraphTraverse traverse = GraphTraverse.VARIANT_TO_VARIANT;
    private Set<Route> routes;
    
    

    /**
     * -1 means not set, in which case getCount falls back to the number of input values.
     */
    private long count = -1L;
    

    public Path getInputFile() {
        return inputFile;
    }
    public void setInputFile(Path inputFile) {
        this.inputFile = inputFile;
    }
    public Collection<String> getInputNames() {
        return inputNames;
    }
    public void setInputNames(Collection<String> inputNames) {
        this.inputNames = inputNames;
    }
    public String getDelimiter() {
        return delimiter;
    }
    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }
    /**
     * An explicit count of 0 or more wins. Otherwise it returns the size of inputValues (three
     * values give 3), and with neither set it returns -1.
     */
    public long getCount() {
        if (count > -1) {
            return count;
        }
        else if (inputValues != null) {
            return inputValues.size();
        }
        else {
            return count;
        }
    }
    public void setCount(long count) {
        this.count = count;
    }
    
    public Set<Route> getRoutes() {
        return routes;
    }
    public void setRoutes(Set<Route> routes) {
        this.routes = routes;
    }
    
    /**
     * Routes live in a HashSet, so adding one twice keeps a single copy and insertion order is
     * lost.
     */
    public void add(Route... routes) {
        if (this.routes == null) {
            this.routes = new HashSet<>();
        }
        
        for (Route route : routes) {
            this.routes.add(route);
        }
    }
    
    /**
     * Removing from an unset set first creates it empty, so routes is non-null afterwards.
     */
    public void remove(Route... routes) {
        if (this.routes == null) {
            this.routes = new HashSet<>();
        }
        for (Route route : routes) {
            this.routes.remove(route);
        }
    }
    public GraphTraverse getTraverse() {
        return traverse;
    }
    /**
     * Pruning runs after the traverse is stored. GENE_TO_GENE clears every route; VARIANT_TO_GENE
     * removes GEV and GTV and keeps VEG and VTG; GENE_TO_VARIANT removes VEG and VTG.
     * VARIANT_TO_VARIANT, the default, keeps all routes, and a null argument is stored and removes
     * nothing.
     */
    public void setTraverse(GraphTraverse traverse) {
        this.traverse = traverse;
        
    	// drop the routes that do not fit the chosen traverse
    	if (this.routes == null) {
    	    this.routes = new HashSet<>();
    	}
    	if (traverse == GraphTraverse.GENE_TO_GENE) {
    	    this.routes.clear();
    	}
    	else if (traverse == GraphTraverse.VARIANT_TO_GENE) {
    	    this.routes.remove(Route.GEV);
    	    this.routes.remove(Route.GTV);
    	}
    	else if (traverse == GraphTraverse.GENE_TO_VARIANT) {
    	    this.routes.remove(Route.VEG);
    	    this.routes.remove(Route.VTG);
    	}
    }
    
	/**
	 * Creates an empty ArrayList on first use, so callers may add to the returned collection
	 * directly.
	 */
	public Collection<MappedParameter> getMappedParameters() {
	    if (this.mappedParameters == null) {
	        this.mappedParameters = new ArrayList<>();
	    }
		return mappedParameters;
	}
	public void setMappedParameters(Collection<MappedParameter> mappedParameters) {
		this.mappedParameters = mappedParameters;
	}

	/**
	 * The list accepts the same mapping more than once; remove drops only the first equal one.
	 */
	public void add(MappedParameter map) {
	    if (this.mappedParameters == null) {
	        this.mappedParameters = new ArrayList<>();
	    }
	    this.mappedParameters.add(map);
	}
	
	public void remove(MappedParameter map) {
        if (this.mappedParameters == null) {
            this.mappedParameters = new ArrayList<>();
        }
        this.mappedParameters.remove(map);
    }
    
	/**
	 * Replaces the contents of the mapped parameters, keeping the same Collection instance.
	 * @param sel
	 */
	public void overrideMappedParameters(Collection<MappedParameter> sel) {
	    Collection<MappedParameter> ps = getMappedParameters();
	    // Because of the clear, passing the very collection returned by getMappedParameters leaves
	    // it empty.
	    ps.clear();
	    ps.addAll(sel);
	}
	
	public Map<FilterType, Collection<String>> getFilters() {
	    if (this.filters == null) {
	        this.filters = new HashMap<>();   
	    }
        return filters;
    }
    public void setFilters(Map<FilterType, Collection<String>> filters) {
        this.filters = filters;
    }
    
    /**
     * Each type maps to a LinkedList, so the same text can be added twice, and removeFilter drops
     * only its first occurrence.
     */
    public void addFilter(FilterType type, String text) {
        if (this.filters == null) {
            this.filters = new HashMap<>();   
        }
        if ( ! this.filters.containsKey(type)) {
            this.filters.put(type, new LinkedList<>());
        }
        this.filters.get(type).add(text);
    }
    
    public void removeFilter(FilterType type, String text) {
        if (this.filters == null) {
            this.filters = new HashMap<>();   
        }
        if ( ! this.filters.containsKey(type)) {
            this.filters.put(type, new LinkedList<>());
        }
        this.filters.get(type).remove(text);
    }
    
    /**
     * Returns true if any given type holds at least one text, and false when called with no
     * arguments. Every type passed gets an empty list if it had none, which changes the map and so
     * equals and hashCode.
     */
    public boolean containsFilters(FilterType... ts) {
        if (this.filters == null) {
            this.filters = new HashMap<>();   
        }
        
        for (FilterType type : ts) {
            if ( ! this.filters.containsKey(type)) {
                this.filters.put(type, new LinkedList<>());
            }
        } 
        
        for (FilterType type : ts) {
            if ( ! this.filters.get(type).isEmpty()) {
                return true;
            }
        } 
        
        return false;
    }
    
    public boolean containsFilter(FilterType type, String text) {
        if (this.filters == null) {
            this.filters = new HashMap<>();   
        }
        if ( ! this.filters.containsKey(type)) {
            this.filters.put(type, new LinkedList<>());
        }
        
        return this.filters.get(type).contains(text);
    }
    
    public void clearFilter(FilterType type) {
        if (this.filters == null) {
            this.filters = new HashMap<>();   
        }
        if ( ! this.filters.containsKey(type)) {
            this.filters.put(type, new LinkedList<>());
        }
        this.filters.get(type).clear();
    }
    
    /**
     * Returns how many texts are stored for the type, 0 if none, after creating its list if it is
     * absent.
     */
    public int sizeFilter(FilterType type, String text) {
        if (this.filters == null) {
            this.filters = new HashMap<>();   
        }
        if ( ! this.filters.containsKey(type)) {
            this.filters.put(type, new LinkedList<>());
        }
        return this.filters.get(type).size();
    }
    
    

    /**
     * Covers every field, including the transient inputFile, and uses the raw count field rather
     * than getCount's fallback.
     */
    @Override
    public int hashCode() {
        return Objects.hash(count, delimiter, filters, inputFile, inputNames, inputValues, mappedParameters,
                routes, traverse);
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if ( ! (obj instanceof QueryBuildRequest))
            return false;
        QueryBuildRequest other = (QueryBuildRequest) obj;
        return count == other.count && Objects.equals(delimiter, other.delimiter)
                && Objects.equals(filters, other.filters) && Objects.equals(inputFile, other.inputFile)
                && Objects.equals(inputNames, other.inputNames) && Objects.equals(inputValues, other.inputValues)
                && Objects.equals(mappedParameters, other.mappedParameters)
                && Objects.equals(routes, other.routes) && traverse == other.traverse;
    }
    
    public Collection<String> getInputValues() {
        return inputValues;
    }
    public void setInputValues(Collection<String> inputValues) {
        this.inputValues = inputValues;
    }

    /**
     * Writes the path as a string, or null, after the default fields; readObject reads them back
     * in this same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(inputFile == null ? null : inputFile.toString());
    }

    /**
     * Rebuilds the path from the string written by writeObject; a null stays null.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String file = (String) in.readObject();
        inputFile = file == null ? null : Paths.get(file);
    }
}
