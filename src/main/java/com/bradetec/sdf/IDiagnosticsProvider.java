package com.bradetec.sdf;

import java.util.HashMap;

/**
 * A diagnosed subsystem. The manager runs an instruction
 * "&lt;subsystem&gt; &lt;operation&gt; [name=value ...]" on the provider registered under the
 * subsystem name; the parameter doiID names one of its diagnosed object instances.
 */
public interface IDiagnosticsProvider
{
    String getSubsystemName();

    String getSubsystemID();

    String describe();

    String[] getTags();

    String[] getOperations();

    /**
     * These are the names listDiagnosticsInstances prints, and the values doiID can take.
     */
    String[] getDOInstances();

    HashMap describeParameters( String opname );

    void updateTraceLevel( String doiID, HashMap params, StringBuffer resultBuffer );

    void showTraceLevel( String doiID, HashMap params, StringBuffer resultBuffer );

    void appendStateDump( String doiID, HashMap params, StringBuffer resultBuffer );

    void test( HashMap paramValues, StringBuffer resultBuffer );

    /**
     * The manager calls this for every operation it has no built-in case for. A RuntimeException
     * thrown here is caught and reported in the result.
     */
    void executeOperation( String doiID, String opname, HashMap params, StringBuffer result );
}
