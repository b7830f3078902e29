package com.bradetec.lm.impl;

/**
 * This interface is a plug-in mechanism for lock manager to
 * abstract the locking rules. All "if..then..do" type
 * of logic is abstracted by this plugin such that conversions
 * and other possible types can be implemented inside without
 * the LockManager being aware of the implementation details.
 * For the exact locking rules embedded, see implementation
 * classes such as CRWLockingRules, which implements this interface.
 */
interface ILockingRules
{
    /**
     * Mode arguments must be internal mode values; implementations may use them as array indexes.
     */
    boolean isLockCompatible(int heldMode, int requestMode);
    int getMaxLockMode(int heldMode, int requestMode);
    int getConvertedLockMode(int heldMode, int requestMode);    
    boolean isPermit(int lockMode);
    int getDowngradedMode(int heldMode);
    /**
     * Converts between caller-visible and internal mode values. Both throw
     * IllegalArgumentException for a value they do not accept.
     */
    int getInternalLockMode(int lockMode)
    throws IllegalArgumentException;
                  
    int getPublicLockMode(int lockMode)
    throws IllegalArgumentException;        
}
