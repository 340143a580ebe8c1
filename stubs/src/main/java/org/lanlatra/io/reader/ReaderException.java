// Stand-in for the reader library's exception, which no registry serves.
package org.lanlatra.io.reader;

public class ReaderException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReaderException(String message) {
        super(message);
    }

    public ReaderException(Throwable cause) {
        super(cause);
    }
}
