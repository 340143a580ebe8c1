/*
 * Settings for one query run, passed from CLI to QueryService: storage keys for the input, query
 * and output, plus the delimiter and the duplicates, verbose and parallel switches. The defaults
 * are a comma, no duplicates, and verbose and parallel on. CLI overwrites each of these settings
 * from its options.
 */
package org.lanlatra.query.dao;

import java.util.Objects;

import org.jax.mpd.io.StorageKey;

public class QueryRequest {
	
    private String delimier = ",";
	private StorageKey input;
	
	private StorageKey queryKey;
	private StorageKey output;
	
	private boolean duplicates;
	/**
	 * Both default to true, but CLI sets them from the -v and -p flags, so a command-line run
	 * without those flags has them false.
	 */
	private boolean verbose = true;
	private boolean parallel = true;
	
		
	public StorageKey getInput() {
        return input;
    }

    public void setInput(StorageKey input) {
        this.input = input;
    }

    public StorageKey getQueryKey() {
        return queryKey;
    }

    public void setQueryKey(StorageKey queryFile) {
        this.queryKey = queryFile;
    }

    public StorageKey getOutput() {
		return output;
	}

	public void setOutput(StorageKey output) {
		this.output = output;
	}
    
    
	
    /**
     * All seven fields take part in equality and the hash, with the storage keys compared through
     * their own equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(delimier, duplicates, input, output, parallel, queryKey, verbose);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if ( ! (obj instanceof QueryRequest))
            return false;
        QueryRequest other = (QueryRequest) obj;
        return Objects.equals(delimier, other.delimier)
                && duplicates == other.duplicates && Objects.equals(input, other.input)
                && Objects.equals(output, other.output) && parallel == other.parallel
                && Objects.equals(queryKey, other.queryKey) && verbose == other.verbose;
    }

	
    public String getDelimier() {
        return delimier;
    }

    public void setDelimier(String delimier) {
        this.delimier = delimier;
    }
    
    /**
     * Whether or not to allow duplicated lines in the output.
     * Default is no duplicates.
     */
    public boolean isDuplicates() {
        return duplicates;
    }

    public void setDuplicates(boolean duplicates) {
        this.duplicates = duplicates;
    }
    
    /**
     * Whether to include warning messages or summary info in response messages
     */
    public boolean isVerbose() {
        return verbose;
    }
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }
    
    /**
     * Whether or not to run all queries in parallel.
     */
    public boolean isParallel() {
        return parallel;
    }
    public void setParallel(boolean parallel) {
        this.parallel = parallel;
    }
}
