package com.bradetec.mf.common.config.upgrade;

/**
 * MigrationException.java
 *
 * Thrown when an exception occurs during a Migrator-run
 *
 */

public class MigrationException extends Exception 
{
    /**
     * Creates a new <code>MigrationException</code> instance.
     *
     */
    public MigrationException( String msg )
    {
        // Only a message is kept; no cause is chained.
        super( msg );
    }

}
