// Stand-in for the reader library's request, which no registry serves.
package org.lanlatra.io.reader;

import java.io.InputStream;
import java.nio.file.Path;

/**
 * What to read: a file, or a stream read once. The name only labels the source for the caller.
 */
public class ReaderRequest {

    private Path file;
    private InputStream input;
    private String readerHint;
    private String delimiter = ",";

    public ReaderRequest(String name, Path file) {
        this.file = file;
    }

    public ReaderRequest(InputStream input, String name) {
        this.input = input;
    }

    public Path getFile() {
        return file;
    }

    public InputStream getInput() {
        return input;
    }

    public String getReaderHint() {
        return readerHint;
    }

    public void setReaderHint(String readerHint) {
        this.readerHint = readerHint;
    }

    /**
     * A regular expression, such as "," or "\\s+".
     */
    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }
}
