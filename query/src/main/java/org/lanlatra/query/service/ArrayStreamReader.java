/*
 * Serves a fixed list of strings as a stream of one-entry rows, each mapping the same variable
 * name to one value. Streaming, counting and emptiness checks work; init, wind and changing the
 * chunk size throw.
 */
package org.lanlatra.query.service;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import org.lanlatra.domain.Entity;
import org.lanlatra.io.reader.ReaderException;
import org.lanlatra.io.reader.ReaderRequest;
import org.lanlatra.io.reader.StreamReader;

public class ArrayStreamReader implements StreamReader<Map<String, String>> {
    private final String varName;
    private final List<String> values;

    public ArrayStreamReader(String varName, List<String> values) {
        this.varName = varName;
        this.values = values;
    }

    @Override
    public <R extends StreamReader<Map<String, String>>> R init(ReaderRequest request) throws ReaderException {
        throw new ReaderException(this.getClass().getSimpleName() + " does not support init()!");
    }

    @Override
    public Stream<Map<String, String>> stream() throws ReaderException {
        // Each call builds a fresh stream over the list, so it can be streamed repeatedly; Map.of
        // throws NullPointerException on a null name or value. For example, name "x" with values
        // ["a","b"] yields {x=a} then {x=b}.
        return values.stream().map(val -> Map.of(varName, val));
    }

    @Override
    public <U extends Entity> Function<Map<String, String>, Stream<U>> getDefaultConnector() {
        return null;
    }

    @Override
    public int linesProcessed() {
        // Reports the list size whether or not any stream has been consumed.
        return values.size();
    }

    @Override
    public boolean isDataSource() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public void close() throws IOException {
        // Nothing to release
    }

    @Override
    public int getChunkSize() {
        // Fixed at 1, since setChunkSize always throws.
        return 1;
    }

    @Override
    public void setChunkSize(int chunkSize) {
        throw new RuntimeException("Changing chunk size from 1 is not supported for " + this.getClass().getSimpleName());
    }

    @Override
    public List<Map<String, String>> wind() throws ReaderException {
        throw new ReaderException("wind() is not supported for " + this.getClass().getSimpleName());
    }
}
