package com.zenvenix.util.query;

/**
 * Exception refining <code>QueryException</code>, for problems
 * arising from the mismatch of query functional indices and query strings. 
 */
public final class QueryIndexMismatchException extends QueryException {
    
    /**
     * Lets callers catch index mismatches apart from other query failures.
     */
    public QueryIndexMismatchException(String description) {
	super(description);
    }
}
