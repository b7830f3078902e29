package com.zenvenix.util.query;

import com.zenvenix.ObjectStoreException;

/**
 * Exception thrown for any type of error in using the <code>query</code>
 * package.
 */
public class QueryException extends ObjectStoreException {
    
    /**
     * The description becomes the message; checkBindings builds multi-line ones.
     */
    public QueryException(String description) {
	super(description);
    }
}
