// Stand-in for the reader library's reader type, which no registry serves.
package org.lanlatra.io.reader;

import java.io.Closeable;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.lanlatra.domain.Entity;

public interface StreamReader<T> extends Closeable {

    <R extends StreamReader<T>> R init(ReaderRequest request) throws ReaderException;

    Stream<T> stream() throws ReaderException;

    <U extends Entity> Function<T, Stream<U>> getDefaultConnector();

    int linesProcessed();

    /**
     * True when stream() can be called again on the same reader.
     */
    boolean isDataSource();

    boolean isEmpty();

    int getChunkSize();

    void setChunkSize(int chunkSize);

    List<T> wind() throws ReaderException;
}
