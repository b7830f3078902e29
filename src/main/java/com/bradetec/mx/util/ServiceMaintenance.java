package com.bradetec.mx.util;

/**
 * The work a ServiceMaintainer runs on each pass, and the callbacks it makes. Subclasses supply
 * doMaintenance() and onAccessibilityChange; the context form and the exception record have
 * defaults.
 */
public abstract class ServiceMaintenance
{
    /**
     * One maintenance pass; returns the failure of the pass, or null when the service was reachable.
     */
    public abstract Exception doMaintenance();

    /**
     * One maintenance pass for the given context; by default the pass without a context.
     */
    public Exception doMaintenance(String contextID)
    {
        // The context ID is ignored here, so every ID runs the same pass. Subclasses that do not
        // depend on the context need not override this.
        return doMaintenance();
    }

    /**
     * Called when the service becomes reachable or stops being reachable.
     */
    public abstract void onAccessibilityChange(boolean isAccessible);

    /**
     * Receives the result of the last pass (null when it succeeded); nothing to do by default.
     */
    public void setException(Exception e)
    {
    }
}
