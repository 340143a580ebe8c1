/*
 * Progress and result record for one query run. It holds the run id, state, fraction complete,
 * message, warnings, error stack and the request that started it. Once complete it also holds the
 * lines written and the storage keys of the result files. The JsonTypeInfo annotation makes
 * Jackson write the class name under an "@typeName" property and use it to choose the class when
 * reading back. CLI reads the line count and the file keys after QueryService.query returns.
 */
package org.lanlatra.query.dao;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.jax.mpd.io.StorageKey;

@JsonTypeInfo(  
        use = JsonTypeInfo.Id.CLASS,  
        include = JsonTypeInfo.As.PROPERTY,  
        property = "@typeName")
public class QueryStatus implements Serializable {

    private static final long serialVersionUID = 600454643320022226L;
    
    /**
     * COMPLETE and ERROR are final.
     *
     */
    public enum State {
        SUBMITTED, 
        RUNNING, 
        COMPLETE, 
        ERROR,
        NONE;

        /**
         * Null-safe form of isFinalState: null and every non-final state give false.
         */
        public static boolean isFinal(State s) {
            return s == State.COMPLETE || s == State.ERROR;
        }
        
        public boolean isFinalState() {
            return this == COMPLETE || this == ERROR;
        }
    }
    

	private UUID runId;
    private State state = State.NONE;
	private String message;
	/**
	 * Treated as a fraction, since percentComplete multiplies it by 100.
	 */
	private double complete;

	private List<String> warnings;
	private String errorStack;
	private QueryRequest request;

	private long linesWritten;
	private List<StorageKey> files;
	
	public QueryStatus() {}
	
	public long getLinesWritten() {
        return linesWritten;
    }
    public void setLinesWritten(long linesWritten) {
        this.linesWritten = linesWritten;
    }
	
	
    public List<StorageKey> getFiles() {
        return files;
    }
    public void setFiles(List<StorageKey> files) {
        this.files = files;
    }

    
    @Override
    public int hashCode() {
        return Objects.hash(complete, errorStack, files, linesWritten, message, request,
                runId, state, warnings);
    }
    
    /**
     * complete is compared through doubleToLongBits, so NaN equals NaN and 0.0 differs from -0.0,
     * which matches Objects.hash.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if ( ! (obj instanceof QueryStatus))
            return false;
        QueryStatus other = (QueryStatus) obj;
        return Double.doubleToLongBits(complete) == Double.doubleToLongBits(other.complete)
                && Objects.equals(errorStack, other.errorStack) && Objects.equals(files, other.files)
                && linesWritten == other.linesWritten && Objects.equals(message, other.message)
                 && Objects.equals(request, other.request) && Objects.equals(runId, other.runId)
                && state == other.state && Objects.equals(warnings, other.warnings);
    }
    
    
    public QueryRequest getRequest() {
        return request;
    }
    public void setRequest(QueryRequest request) {
        this.request = request;
    }
    public State getState() {
        return state;
    }
    public void setState(State state) {
        this.state = state;
    }
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public double getComplete() {
        return complete;
    }
    public void setComplete(double complete) {
        this.complete = complete;
    }
    public List<String> getWarnings() {
        return warnings;
    }
    public void setWarnings(List<String> warnings) {
        this.warnings = warnings;
    }
    public String getErrorStack() {
        return errorStack;
    }
    public void setErrorStack(String errorStack) {
        this.errorStack = errorStack;
    }
    
    /**
     * RUNNING with complete 0.456 and message "reading" gives "RUNNING (45.6%) reading"; a null
     * message prints as null.
     */
    @Override
    public String toString() {
        return state + " (" + percentComplete() + "%) " + message;
    }

    /**
     * Keeps one decimal place with a minimum width of three, so 1.0 gives "100.0" and 0.005 gives
     * "0.5".
     */
    @JsonIgnore
    private String percentComplete() {
        return String.format("%3.1f", getComplete()*100);
    }

    public UUID getRunId() {
        return runId;
    }

    public void setRunId(UUID runId) {
        this.runId = runId;
    }


}
