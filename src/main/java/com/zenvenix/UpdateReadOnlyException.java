package com.zenvenix;

/**
 * <code>UpdateReadOnlyException</code> is thrown on an attempt to modify persistent data in a
 * read-only transaction or a database opened read-only.
 */
public final class UpdateReadOnlyException extends ObjectStoreException {
    /**
     * The caller words the message for the read-only case at hand.
     */
    public UpdateReadOnlyException(String message) {
        super(message);
    }
}
