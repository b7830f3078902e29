package com.zenvenix;

/**
 * The <code>IPersistentHooks</code> interface is implemented optionally by any class
 * that wants to perform additional processing when an instance of the class is fetched,
 * stored, cleared, or deleted.
 *
 */
public interface IPersistentHooks {

    /**
     * The <code>className</code> constant.
     */
    public static final String className = "com.zenvenix.IPersistentHooks";

    /**
     * Called after the contents of an object have been initialized.
     */
    public abstract void postInitializeContents();

    /**
     * Called before the contents of an object are flushed.
     */
    public abstract void preFlushContents();


    /**
     * Called before the contents of an object are cleared.
     */
    public abstract void preClearContents();


    /**
     * Called before a persistent object is destroyed.
     */
    public abstract void preDestroyPersistent();
}
