package org.lanlatra.query.service;

/**
 * A QueryBuildRequest that cannot be turned into queries.
 */
public class QueryBuildException extends Exception {

    private static final long serialVersionUID = 1L;

    public QueryBuildException(String message) {
        super(message);
    }
}
