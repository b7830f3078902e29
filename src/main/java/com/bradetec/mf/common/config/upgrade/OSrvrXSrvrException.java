/*
 * Checked exception whose fixed message reports that OrchestrationServiceType and XMLServiceType
 * instances cannot be upgraded to 8.5, so their containers are left at their old version.
 */
package com.bradetec.mf.common.config.upgrade;

/**
 * OSrvrXSrvrException.java
 *
 */

public class OSrvrXSrvrException extends Exception 
{
    /**
     * Creates a new <code>OSrvrXSrvrException</code> instance.
     *
     */
    public OSrvrXSrvrException() 
    {
        super("Service instances of type OrchestrationServiceType and XMLServiceType cannot be upgraded to 8.5. " +
              "The ESB containers and MF containers that contain them will not be upgraded to 8.5");
    }
}
