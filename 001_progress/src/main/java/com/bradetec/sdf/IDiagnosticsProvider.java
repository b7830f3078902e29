package com.bradetec.sdf;

import java.util.HashMap;

/**
 * A subsystem that can be diagnosed: it describes itself and its operations and executes them.
 */
public interface IDiagnosticsProvider
{
    public String getSubsystemName();

    public String getSubsystemID();

    public String describe();

    public String[] getTags();

    public String[] getOperations();

    public String[] getDOInstances();

    public HashMap describeParameters(String opname);

    public void executeOperation(String instanceName, String opname, HashMap params, StringBuffer result);

    public void updateTraceLevel(String opname, HashMap params, StringBuffer resultBuffer);

    public void showTraceLevel(String opname, HashMap params, StringBuffer resultBuffer);

    public void appendStateDump(String opname, HashMap params, StringBuffer resultBuffer);

    public void test(HashMap paramValues, StringBuffer resultBuffer);
}
