package com.zenvenix.filter;

/**
 * An internal error of the class-file postprocessor: a state it does not expect.
 */
class FilterError extends RuntimeException {
    /**
     * Unchecked, so it passes through methods without throws clauses.
     */
    FilterError(String message) {
        super(message);
    }
}
