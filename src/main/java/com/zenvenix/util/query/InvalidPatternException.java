package com.zenvenix.util.query;

/**
 * A pattern for "~~" that is not well formed; errorOffset is the position of the fault in the
 * pattern.
 */
public class InvalidPatternException extends QueryException {
    /**
     * Public and final: handlers read it directly, and only the constructor sets it.
     */
    public final int errorOffset;

    public InvalidPatternException(String message, int errorOffset) {
        super(message);
        this.errorOffset = errorOffset;
    }
}
