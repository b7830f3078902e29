package com.zenvenix.imp;

/**
 *  An inner protocol class for a DatabaseIdAndMode data strucure and
 *  communicate with the server. Leave it always public.
 */
public class DatabaseIdAndMode {
    /**
     * -1 in both fields marks a value not yet filled by set().
     */
    private int databaseId = -1;
    private int openMode = -1;

    DatabaseIdAndMode() {}

    public void set(int did, int mode) {
        this.databaseId = did;
        this.openMode = mode;
    }

    public int getDatabaseId() {
        return (this.databaseId);
    }

    public int getOpenMode() {
        return (this.openMode);
    }
}
