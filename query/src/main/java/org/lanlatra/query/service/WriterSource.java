/*
 * Pairs an open output writer with the local file it fills and with a flag telling whether the
 * header line is written yet; QueryService checks and sets that flag while locking this object.
 */
package org.lanlatra.query.service;

import java.io.BufferedWriter;
import java.nio.file.Path;

public class WriterSource {
    private final BufferedWriter writer;
    private final Path file;
    private boolean headerWritten;

    public WriterSource(BufferedWriter writer, Path file) {
        this.writer = writer;
        this.file = file;
    }

    public BufferedWriter getWriter() {
        return writer;
    }

    public Path getFile() {
        return file;
    }

    public boolean isHeaderWritten() {
        return headerWritten;
    }

    public void setHeaderWritten(boolean headerWritten) {
        this.headerWritten = headerWritten;
    }
}
