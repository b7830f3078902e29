/*
 * Base class for diagnostics providers. It gives each subsystem a name, a trace level, a lazily
 * created tracer and a state text that it can dump. A static initializer builds one shared table
 * that maps operation names to their parameter descriptions, and getOperations and
 * describeParameters answer from it. register must succeed through a diagnostics manager before
 * the tracer or state writer can be reached, since both come from the stored context. Subclasses
 * are expected to override describe, test and executeOperation.
 */
package com.bradetec.sdf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class AbstractDiagnosticsProvider implements IDiagnosticsProvider, IDiagnosticsConstants
{
    //   Trace levels strings.
    public static final String  NON_TRACE_LEVEL       =     "no_trace";
    
    public static final String  BASIC_TRACE_LEVEL     =     "basic_trace";
    public static final String  VERBOSE_TRACE_LEVEL   =     "verbose_trace";

    //   Reflection based DO support       
    private static String[]     OPERATIONS;
    /**
     * Becomes "Values: no_trace | basic_trace | verbose_trace" once the static block has run.
     */
    private static String       TRACE_LEVEL_PARAM_DESCRIPTION;
    
    private static HashMap      UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR      = new HashMap();
    private static HashMap      DUMP_STATE_PARAM_DESCIPTOR              = new HashMap();
    private static HashMap      DESCRIBE_PARAM_DESCIPTOR                = new HashMap();
    private static HashMap      LIST_DIAGNOSTICS_INSTANCES_PARAM_DESCIPTOR = new HashMap();
    /**
     * Maps each operation name to a map of parameter name to description. The dumpState, describe
     * and listDiagnosticsInstances entries are empty maps.
     */
    private static HashMap      PARAM_DESCRIPTOR                        = new HashMap();

    protected String                m_subsystemName;
    protected String                m_subsystemID;
    protected IDiagnosticsContext   m_diagnosticsContext;
    protected ITracer               m_tracer;
    protected String                m_traceLevel;
    protected String                m_stateDescription;

    /**
     * OPERATIONS is filled from the keys of a HashMap, so the operation order follows hashing, not
     * the order of the put calls.
     */
    static
    {
        StringBuffer  buffer = new StringBuffer();        
        buffer.append("Values: ");
        buffer.append(NON_TRACE_LEVEL).append(" | ");
        buffer.append(BASIC_TRACE_LEVEL).append(" | ");
        buffer.append(VERBOSE_TRACE_LEVEL);
        
        TRACE_LEVEL_PARAM_DESCRIPTION =  buffer.toString();

        // No arguments for dumpState and describe
        
        UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR.put("stringTraceLevel", TRACE_LEVEL_PARAM_DESCRIPTION );    
        // Install param descriptors
        PARAM_DESCRIPTOR.put("dumpState",                       DUMP_STATE_PARAM_DESCIPTOR          );
        PARAM_DESCRIPTOR.put("describe",                        DESCRIBE_PARAM_DESCIPTOR            );
        PARAM_DESCRIPTOR.put("updateTraceLevel",                UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR  );
        PARAM_DESCRIPTOR.put("listDiagnosticsInstances",        LIST_DIAGNOSTICS_INSTANCES_PARAM_DESCIPTOR );
        // Finally collect opnames
        OPERATIONS = toOpnameArray(PARAM_DESCRIPTOR);
    }

    /**
     * @param name - a name in the format "<subsystemName>".
     * The name should not have spaces, it is intended to be contained
     * in an object name property list
     */
    public AbstractDiagnosticsProvider( String name )
    {
        // A new provider starts with tracing off, no context, no tracer, no ID and the state text
        // "initialState".
        m_subsystemName       = name;
        m_traceLevel          = NON_TRACE_LEVEL;
        m_diagnosticsContext  = null;
        m_tracer              = null;
        m_stateDescription    = "initialState";
        m_subsystemID         = null;
    }


    public IDiagnosticsContext register()
    {
        // Only the manager path stores the context in m_diagnosticsContext. When no manager
        // exists, the context from createContext is returned but not kept.
        IDiagnosticsManager m = DiagnosticsManagerAccess.getManager();
        if (m == null)
        {
            return DiagnosticsManagerAccess.createContext(this);
        }
        m_diagnosticsContext = m.register(this);
        return m_diagnosticsContext;
    }


	/**
	 * Update tracer level, assuming that this object is traceable
	 */
	public void updateTraceLevel(String opername, HashMap params, StringBuffer resultBuffer)
	{
		// The field is assigned before the check. A missing "stringTraceLevel" key therefore
		// leaves the level null and returns without adding to the result.
		m_traceLevel = (String) params.get("stringTraceLevel");
	   
		if (m_traceLevel == null)
		{
			return;
		}
		
		// The no_trace match ignores case. It closes any existing tracer but keeps the reference,
		// so a later level reuses that object.
		if(m_traceLevel.equalsIgnoreCase( NON_TRACE_LEVEL ))
		{
			if (m_tracer != null)
			{
				m_tracer.close();
			}
			return;
		}
	   
		// Any other value starts tracing, not only basic_trace or verbose_trace. Any exception,
		// including one from a context that was never set, is printed and appended to the result.
		try
		{
			// create the tracer on first use
			if (m_tracer == null)
			{

				m_tracer = m_diagnosticsContext.getTracer();
			}

			resultBuffer.append("Tracer file for '").append(m_subsystemName).append("' is '").append(m_tracer.getFilePath()).append("'");
			m_tracer.trace("Start tracing with tracing level '" + m_traceLevel + "'", true);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			resultBuffer.append(ex.toString());
		}
	}

    
    public void showTraceLevel(String opername, HashMap params, StringBuffer resultBuffer)
    {
        resultBuffer.append("Trace level is: " + m_traceLevel);
    }


    /**
     * Appends a state dump to the state dump file
     */
    public void appendStateDump(String opname, HashMap params, StringBuffer resultBuffer)
    {
        IStateWriter sw = null;
        try
        {
            // The dump is written as a header, the state text, then a footer. The header records
            // the call as a "dumpState" instruction rebuilt from params.
            sw = m_diagnosticsContext.getStateWriter();
            
            String instruction = WriterUtil.rebuildInstruction( this, "dumpState", params );
            WriterUtil.writeHeader(sw, instruction, null);

            sw.write(m_stateDescription);

            WriterUtil.writeFooter(sw, null );
        }
        catch (Exception ex)
        {
            // On failure the message and exception text go into the result, and the writer is
            // still closed in the finally block.
            resultBuffer.append(m_subsystemName).append(" failed to write state dump:");
            resultBuffer.append(NEWLINE).append( WriterUtil.getExceptionAsString( ex ));
            return;
        }
        finally
        {
            if (sw != null)
            {
                sw.close(); 
            }
        }
        // Reached only on success, after the finally block has already closed the writer.
        resultBuffer.append("State written to file ").append(sw.getFilePath());
        sw.close();
    }

    
    /**
     * Test functionality. Subclasses should override this method.
     */
    public void test(HashMap paramValues, StringBuffer resultBuffer )
    {
        resultBuffer.append(getClass().getName()).append(" does not implement test()");
    }
    

    /**
     * Get the diagnosed subsystem's name to be returned to the client application. 
     * @return subsystem name
     */
    public String getSubsystemName()
    {
        return m_subsystemName;
    }

    public String getSubsystemID()
    {
        return m_subsystemID;
    }


    // ---------------------------------------------------------------------
    // Metadata implementation
    // ---------------------------------------------------------------------    

    /**
     * Return a short description of this object. Subclasses should override this method.
     */
    public String describe()
    {
        return "Replace this with a text decription of the subsystem";
    }

    /**
     * Return an array of Tags
     */
    public String[] getTags()
    {
        // Returns null, meaning the provider has no tags.
        return null;
    }

    /**
     * Return the operation names from the reflection lookup initializer 
     */
    public String[] getOperations()
    {
        // Returns the shared static array itself, so any change a caller makes shows up in every
        // provider.
        return OPERATIONS;
    }

    /**
     * Register with object names
     */
    public String[] getDOInstances()
    {
        return null;
    }


    public HashMap describeParameters( String opname )
    {
        // Returns null for an unknown name. "describe" gives an empty map, and "updateTraceLevel"
        // gives one entry keyed "stringTraceLevel".
        return (HashMap)PARAM_DESCRIPTOR.get( opname );
    } 

    
    /**
     * Execute named operation. This default implementation reports the operation as not implemented.
     */
    public void executeOperation( String instanceName, String opname, HashMap params, StringBuffer result )
    {
        result.append( getClass().getName()).append(" does not implement '").append(opname).append("'");
    }


    /**
     * Copies the map keys into a String array, and an empty map gives a zero-length array. A key
     * that is not a String makes toArray throw ArrayStoreException.
     */
    public static String[] toOpnameArray( HashMap paramDescriptors )
    {
        ArrayList<Object> a = new ArrayList<Object>();
        Iterator i = paramDescriptors.keySet().iterator();
        while( i.hasNext() )
        {
            a.add( i.next());
        }
        String[] opnames = new String[a.size()];
        a.toArray( opnames );
        return opnames;
    }
    
}
