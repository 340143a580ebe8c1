/*
 * Mutable holder that pairs a QueryRequest with a count of lines written and the paths of the
 * files produced, all set through setters after construction.
 */
package org.lanlatra.query.dao;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

public class QueryResponse {

    private QueryRequest request;
    private long linesWritten;
    private List<Path> files;

    public long getLinesWritten() {
        return linesWritten;
    }

    public void setLinesWritten(long linesWritten) {
        this.linesWritten = linesWritten;
    }

    public List<Path> getFiles() {
        return files;
    }

    /**
     * Keeps the caller's list reference without copying it.
     */
    public void setFiles(List<Path> files) {
        this.files = files;
    }

    @Override
    public int hashCode() {
        return Objects.hash(files, linesWritten, request);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof QueryResponse)) return false;
        QueryResponse other = (QueryResponse) obj;
        // List equality compares paths element by element in order, so the same files in another
        // order make two responses unequal; two null lists count as equal.
        return Objects.equals(files, other.files) && linesWritten == other.linesWritten && Objects.equals(request, other.request);
    }

    public QueryRequest getRequest() {
        return request;
    }

    public void setRequest(QueryRequest request) {
        this.request = request;
    }



}
