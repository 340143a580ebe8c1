// Stand-in for the reader library's delimited text reader, which no registry serves.
package org.lanlatra.io.reader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.lanlatra.domain.Entity;

/**
 * Reads delimited text: the first line names the columns, every later non-empty line becomes one
 * map of column to value, in column order. A reader on a file can stream it again; a reader on an
 * input stream reads it once.
 */
public class MapCSVReader implements StreamReader<Map<String, String>> {

    private ReaderRequest request;
    private BufferedReader open;
    private final AtomicInteger lines = new AtomicInteger();
    private int chunkSize = 1;

    @SuppressWarnings("unchecked")
    @Override
    public <R extends StreamReader<Map<String, String>>> R init(ReaderRequest request) throws ReaderException {
        this.request = request;
        return (R) this;
    }

    @Override
    public Stream<Map<String, String>> stream() throws ReaderException {
        try {
            close();
            open = request.getFile() != null ? Files.newBufferedReader(request.getFile(), StandardCharsets.UTF_8)
                    : new BufferedReader(new InputStreamReader(request.getInput(), StandardCharsets.UTF_8));
            String header = open.readLine();
            if (header == null) {
                return Stream.empty();
            }
            String[] names = split(header);
            return open.lines().filter(line -> !line.isBlank()).map(line -> toRow(names, split(line)));
        } catch (IOException e) {
            throw new ReaderException(e);
        }
    }

    private String[] split(String line) {
        return line.trim().split(request.getDelimiter(), -1);
    }

    private Map<String, String> toRow(String[] names, String[] values) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < names.length; i++) {
            row.put(names[i].trim(), i < values.length ? values[i].trim() : "");
        }
        lines.incrementAndGet();
        return row;
    }

    @Override
    public <U extends Entity> Function<Map<String, String>, Stream<U>> getDefaultConnector() {
        return null;
    }

    @Override
    public int linesProcessed() {
        return lines.get();
    }

    @Override
    public boolean isDataSource() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        try (Stream<Map<String, String>> rows = stream()) {
            return rows.findAny().isEmpty();
        } catch (ReaderException e) {
            throw new UncheckedIOException(new IOException(e));
        }
    }

    @Override
    public int getChunkSize() {
        return chunkSize;
    }

    @Override
    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    @Override
    public List<Map<String, String>> wind() throws ReaderException {
        return stream().collect(Collectors.toList());
    }

    @Override
    public void close() throws IOException {
        if (open != null) {
            open.close();
            open = null;
        }
    }
}
