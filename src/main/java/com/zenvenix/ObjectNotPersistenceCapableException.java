package com.zenvenix;

/**
 * <code>ObjectNotPersistenceCapableException</code> is thrown if an application
 * attempts to use an object type as a persistence-capable type when it
 * is not.
 */
public final class ObjectNotPersistenceCapableException extends ObjectException {

    String path = null;

    /**
     * getClass is called on the argument, so it must be non-null.
     */
    public ObjectNotPersistenceCapableException(Object notCapable) {
        super("The type " + notCapable.getClass().getName() + " is not a persistence-capable type, but it was used in a " +
        "context where a persistence-capable type was required.");
    }

    public String getPath() {
        return this.path;
    }

    /**
     * Each name is prepended, so appending "b" and then "a" yields "a.b", with the latest name
     * first.
     */
    public void appendPath(String name) {
        if (path == null) {
            this.path = name;
        } else {
            this.path = name + "." + this.path;
        }
    }

    public String getMessage() {
        return super.getMessage() + "\nThe object was reached through field references of the following types:\n " + path;
    }

}
