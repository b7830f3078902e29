package com.zenvenix.imp;

/**
 * Upgrade class supports release-dependent customizations.
 */
public abstract class Upgrade
{
    /**
     * Release-dependent customization codes. 0 means no customization applies.
     */
    public static final int NO_UPGRADE =  0;
    public static final int STRING_HASH = 1;
    public static final int RELEASE_6 = 2;
}
