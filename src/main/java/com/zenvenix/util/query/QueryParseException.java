package com.zenvenix.util.query;

/**
 * Exception refining <code>QueryException</code>, for problems
 * related to the syntactic parsing of queries. 
 */
public class QueryParseException extends QueryException {
    
    /**
     * Not final, so parse failures may be refined further.
     */
    public QueryParseException(String description) {
	super(description);
    }
}
