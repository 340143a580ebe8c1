package org.lanlatra.query.service;

/**
 * A query run that cannot go on. Unchecked, as it is thrown from constructors and lambdas.
 */
public class QueryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public QueryException(String message) {
        super(message);
    }

    public QueryException(Throwable cause) {
        super(cause);
    }
}
