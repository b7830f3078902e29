package com.zenvenix;

import com.zenvenix.imp.ObjectReference;

/**
 * The <code>IPersistent</code> interface is implemented by every 
 * persistence-capable class.
 */
public interface IPersistent {
    /**
     * The <code>className</code> constant.
     */
    public static final String className = "com.zenvenix.IPersistent";

    /**
     * The <code>readBarrierSet</code> constant.
     */
    public static final byte readBarrierSet = -126;
    /**
     * The <code>readBarrierSetAndCached</code> constant.
     */
    public static final byte readBarrierSetAndCached = -122;
    /**
     * The <code>writeBarrierSet</code> constant.
     */
    public static final byte writeBarrierSet = 2;
    /**
     * The <code>writeBarrierSetAndLazy</code> constant.
     */
    public static final byte writeBarrierSetAndLazy = 3;
    /**
     * The <code>barriersDown</code> constant.
     */
    public static final byte barriersDown = 0;
    /**
     * The <code>barriersDownAndLazy</code> constant.
     */
    public static final byte barriersDownAndLazy = 1;
    /**
     * The <code>cachedBit</code> constant.
     */
    public static final byte cachedBit = 4;

    /**
     * The <code>objectStateInitialValue</code> constant.
     */
    static byte objectStateInitialValue = barriersDown;

    /**
     * Initializes the contents of a persistent object.
     *
     * @param generic A <code>GenericObject</code> giving access
     * to the stored fields.
     */
    public abstract void initializeContents(GenericObject generic);

    /**
     * Removes the contents of an object.
     */
    public abstract void clearContents();

    /**
     * Flushes the contents of this object.
     * @param generic A GenericObject receiving the field values.
     */
    public abstract void flushContents(GenericObject generic);


    /**
     * Returns the object reference field for this class.
     * @return the object reference field
     */
    public abstract ObjectReference ODIgetRef();

    /**
     * Sets the object reference field of this object.
     * @param objectReference the new object reference.
     */
    public abstract void ODIsetRef(ObjectReference objectReference);

    /**
     * Returns the state of this object.
     * @return the object state.
     */
    abstract byte ODIgetState();

    /**
     * Sets the state of this object.
     * @param objectState the object state
     */
    abstract void ODIsetState(byte objectState);
}
