/*
 * Client-side proxy for one remote managed object, reached through a JMS-based JMX connector. Each
 * method turns a typed Java call into one of four things: an attribute read, an attribute write,
 * an operation invocation or a listener change. All of them target the single object name given at
 * construction. The connector and object name are handed to the superclass and only read
 * afterwards. Getters cast the untyped remote result to a declared wrapper type, setters wrap the
 * value in a JMX Attribute, and operations build matching parameter and signature arrays. Any
 * exception from the connector or from a cast comes back out as ProxyRuntimeException.
 */
package com.bradetec.mf.mgmtapi.runtime.impl;

import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.runtime.ICollectiveOpStatus;
import com.bradetec.mf.common.runtime.IState;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

/**
 * Final, and it declares no fields of its own, so the inherited m_connector and m_objectName are
 * the only state any method touches.
 */
public final class AgentManagerProxy extends AbstractProxy implements IAgentManagerProxy {
    
    
	/**
	 * No checking happens in this class; whatever connector and name the superclass keeps is the
	 * target of every later call.
	 */
	public AgentManagerProxy( JMSConnectorClient connector, ObjectName objectName ) {
        super( connector, objectName );
    }


    
    /** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getAttributes(String[])
     */    
    public AttributeList getAttributes( String[] attributes ) {
        // Reads several attributes in one call instead of one getAttribute per name, and pairs
        // with setAttributes below for handling a batch of settings together.
        try {
            return m_connector.getAttributes( m_objectName, attributes );
        }
        catch( Exception e ) {
            // Catching Exception covers checked JMX and transport failures as well as runtime
            // ones. ProxyRuntimeException keeps the cause. The method declares no throws clause,
            // so that exception must be unchecked. Every method below repeats this wrapping.
            throw new ProxyRuntimeException( e );
        }
    }
    

    /** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#setAttributes(javax.management.AttributeList)
     */    
    public AttributeList setAttributes( AttributeList attributes ) {
        try {
            // This is the local, single-object form. The overload taking a config ID further down
            // calls a remote operation named setAttributes instead and returns an
            // ICollectiveOpStatus rather than an AttributeList.
            return m_connector.setAttributes( m_objectName, attributes );
        }
        catch( Exception e ) {
            throw new ProxyRuntimeException( e );
        }
    }
    
    
    
    /** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getAllowFailover()
     */
    public Boolean getAllowFailover( ) {
        try {
            // The remote value arrives as Object and is cast here. Because the cast sits inside
            // the try, a value of another type becomes a ProxyRuntimeException wrapping the
            // ClassCastException rather than escaping bare. A null result casts cleanly and is
            // returned as null, which a caller unboxing to boolean must guard against.
            return (Boolean) m_connector.getAttribute( m_objectName, "AllowFailover" );
        }
        catch( Exception e ) {
            throw new ProxyRuntimeException( e );
        }
    }
    
    
    
    /** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#setAllowFailover( Boolean newValue )
     */
    public void setAllowFailover( Boolean newValue ) {
        try {
            // The attribute name must match the remote attribute exactly, including case, and is
            // the same literal the getter above reads. newValue is wrapped as given, with no null
            // or range check in this method.
            Attribute attr = new Attribute( "AllowFailover", newValue );
            m_connector.setAttribute( m_objectName, attr );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }



    /** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getClassname()
     */
    public String getClassname( ) {
        try {
            // Read-only through this proxy: there are no setters for Classname, Classpath,
            // ConfigID, FaultToleranceRole or FaultTolerantState.
            return (String) m_connector.getAttribute( m_objectName, "Classname" );
        }
        catch( Exception e ) {
            throw new ProxyRuntimeException( e );
        }
    }
    



    /** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getClasspath()
     */
    public String getClasspath( ) {
        try {
            return (String) m_connector.getAttribute( m_objectName, "Classpath" );
        }
        catch( Exception e ) {
            throw new ProxyRuntimeException( e );
        }
    }





    /** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getConfigID()
     */
    public String getConfigID( ) {
        try {
            return (String) m_connector.getAttribute( m_objectName, "ConfigID" );
        }
        catch( Exception e ) {
            throw new ProxyRuntimeException( e );
        }
    }





    /** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getFaultToleranceRole()
     */
    public String getFaultToleranceRole( ) {
        try {
            return (String) m_connector.getAttribute( m_objectName, "FaultToleranceRole" );
        }
        catch( Exception e ) {
            throw new ProxyRuntimeException( e );
        }
    }





    /** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getFaultTolerantState()
     */
    public Short getFaultTolerantState( ) {
        try {
            // The cast is to Short, so the attribute must arrive as a java.lang.Short; an Integer
            // with the same value would fail the cast and be wrapped. The numeric state and its
            // text form below are separate round trips. Two reads in a row can therefore describe
            // different moments if the state changes between them.
            return (Short) m_connector.getAttribute( m_objectName, "FaultTolerantState" );
        }
        catch( Exception e ) {
            throw new ProxyRuntimeException( e );
        }
    }





    /** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getFaultTolerantStateString()
     */
    public String getFaultTolerantStateString( ) {
        try {
            return (String) m_connector.getAttribute( m_objectName, "FaultTolerantStateString" );
        }
        catch( Exception e ) {
            throw new ProxyRuntimeException( e );
        }
    }





    /** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getLastError()
     */
    public String getLastError( ) {
        try {
            return (String) m_connector.getAttribute( m_objectName, "LastError" );
        }
        catch( Exception e ) {
            throw new ProxyRuntimeException( e );
        }
    }





    /** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getLastErrorLevel()
     */
    public Integer getLastErrorLevel( ) {
        try {
            // LastError, LastErrorLevel and LastErrorLevelString are three separate reads with
            // nothing here making them atomic. LastErrorLevel is an Integer, while the other two
            // are Strings.
            return (Integer) m_connector.getAttribute( m_objectName, "LastErrorLevel" );
        }
        catch( Exception e ) {
            throw new ProxyRuntimeException( e );
        }
    }





    /** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getLastErrorLevelString()
     */
    public String getLastErrorLevelString( ) {
        try {
            return (String) m_connector.getAttribute( m_objectName, "LastErrorLevelString" );
        }
        catch( Exception e ) {
            throw new ProxyRuntimeException( e );
        }
    }





    /** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getLogFile()
     */
    public String getLogFile( ) {
        try {
            // LogFile, LogFileRolloverSizeThreshold and LogFileSizeThreshold each have a getter
            // and a setter. LogFileSize below is read-only.
            return (String) m_connector.getAttribute( m_objectName, "LogFile" );
        }
        catch( Exception e ) {
            throw new ProxyRuntimeException( e );
        }
    }
    
    
    
    /** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#setLogFile( String newValue )
     */
    public void setLogFile( String newValue ) {
        try {
            // Same pattern as the other setters: one Attribute named LogFile, written by a single
            // setAttribute call.
            Attribute attr = new Attribute( "LogFile", newValue );
            m_connector.setAttribute( m_objectName, attr );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }

    
    /** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getLogFileRolloverSizeThreshold()
     */        
    public Long getLogFileRolloverSizeThreshold( ) {
        try {
            // Cast to Long, as for the other log sizes and thresholds. Comparing a size against a
            // threshold therefore needs no widening by the caller.
            return (Long) m_connector.getAttribute( m_objectName, "LogFileRolloverSizeThreshold" );
        }
        catch( Exception e ) {
            throw new ProxyRuntimeException( e );
        }
    }
    

    /** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#setLogFileRolloverSizeThreshold( Long newValue )
     */        
    public void setLogFileRolloverSizeThreshold( Long newValue ) {
        try {
            // The setter name string must stay identical to the getter's literal above, or the
            // write would target a different attribute than the read.
            Attribute attr = new Attribute( "LogFileRolloverSizeThreshold", newValue );
            m_connector.setAttribute( m_objectName, attr );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }
    


	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getLogFileSize()
     */
    public Long getLogFileSize( ) {
        try {
            // Read-only; an Integer that fits in a long would still fail this Long cast.
            return (Long) m_connector.getAttribute( m_objectName, "LogFileSize" );
        }
        catch( Exception e ) {
            throw new ProxyRuntimeException( e );
        }
    }
    

	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getLogFileSizeThreshold()
     */
    public Long getLogFileSizeThreshold( ) {
        try {
            return (Long) m_connector.getAttribute( m_objectName, "LogFileSizeThreshold" );
        }
        catch( Exception e ) {
            throw new ProxyRuntimeException( e );
        }
    }
    
    
    
    /** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#setLogFileSizeThreshold( Long newValue )
     */
    public void setLogFileSizeThreshold( Long newValue ) {
        try {
            // Written independently of the rollover threshold. Nothing here enforces any ordering
            // between the two thresholds.
            Attribute attr = new Attribute( "LogFileSizeThreshold", newValue );
            m_connector.setAttribute( m_objectName, attr );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }
    

    /** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getMaxPollingThreads()
     */
    public Integer getMaxPollingThreads( ) {
        try {
            // MaxPollingThreads and MinPollingThreads are only readable here, and nothing in this
            // class checks that min is at most max.
            return (Integer) m_connector.getAttribute( m_objectName, "MaxPollingThreads" );
        }
        catch( Exception e ) {
            throw new ProxyRuntimeException( e );
        }
    }
    
    
    

	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getMetricsCollectionInterval()
     */
    public Integer getMetricsCollectionInterval( ) {
        try {
            // Collection and refresh intervals are separate Integer attributes, each with its own
            // getter and setter. Their units are not stated in this class.
            return (Integer) m_connector.getAttribute( m_objectName, "MetricsCollectionInterval" );
        }
        catch( Exception e ) {
		   throw new ProxyRuntimeException( e );
        }
    }


    /** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#setMetricsCollectionInterval( Integer newValue )
     */
    public void setMetricsCollectionInterval( Integer newValue ) {
        try {
            // The boxed Integer is sent as-is, so a null value travels to the remote attribute
            // unchanged.
            Attribute attr = new Attribute( "MetricsCollectionInterval", newValue );
            m_connector.setAttribute( m_objectName, attr );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }
    

	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getMetricsRefreshInterval()
     */
    public Integer getMetricsRefreshInterval( ) {
        try {
            return (Integer) m_connector.getAttribute( m_objectName, "MetricsRefreshInterval" );
        }
        catch( Exception e ) {
		   throw new ProxyRuntimeException( e );
        }
    }


    /** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#setMetricsRefreshInterval( Integer newValue )
     */
    public void setMetricsRefreshInterval( Integer newValue ) {
        try {
            // Mirrors setMetricsCollectionInterval with a different attribute name. Mixing up the
            // two literals would silently write the wrong setting.
            Attribute attr = new Attribute( "MetricsRefreshInterval", newValue );
            m_connector.setAttribute( m_objectName, attr );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }


	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getMinPollingThreads()
     */
    public Integer getMinPollingThreads( ) {
        try {
            return (Integer) m_connector.getAttribute( m_objectName, "MinPollingThreads" );
        }
        catch( Exception e ) {
            throw new ProxyRuntimeException( e );
        }
    }
    

	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getReleaseVersion()
     */
    public String getReleaseVersion( ) {
        try {
            // Read-only String, with no matching setter.
            return (String) m_connector.getAttribute( m_objectName, "ReleaseVersion" );
        }
        catch( Exception e ) {
            throw new ProxyRuntimeException( e );
        }
    }
    
    

    /** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getRepeatMetricAlerts()
     */
    public Boolean getRepeatMetricAlerts( ) {
        try {
            return (Boolean) m_connector.getAttribute( m_objectName, "RepeatMetricAlerts" );
        }
        catch( Exception e ) {
            throw new ProxyRuntimeException( e );
        }
    }
    
    
    

	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#setRepeatMetricAlerts( Boolean newValue )
     */
    public void setRepeatMetricAlerts( Boolean newValue ) {
        try {
            // Boolean flag; like the other setters, it returns nothing to confirm what value the
            // remote side now holds.
            Attribute attr = new Attribute( "RepeatMetricAlerts", newValue );
            m_connector.setAttribute( m_objectName, attr );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }


	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getState()
     */
    public Short getState( ) {
        try {
            // Short code with a separate StateString read below, the same split as the
            // fault-tolerant state above.
            return (Short) m_connector.getAttribute( m_objectName, "State" );
        }
        catch( Exception e ) {
            throw new ProxyRuntimeException( e );
        }
    }
    
    
	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getStateString()
     */
    public String getStateString( ) {
        try {
            return (String) m_connector.getAttribute( m_objectName, "StateString" );
        }
        catch( Exception e ) {
            throw new ProxyRuntimeException( e );
        }
    }
    
    
    
    

	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getTraceMask()
     */
    public Integer getTraceMask( ) {
        try {
            // TraceMask is readable and writable as an Integer. TraceMaskValues below is a
            // read-only String.
            return (Integer) m_connector.getAttribute( m_objectName, "TraceMask" );
        }
        catch( Exception e ) {
            throw new ProxyRuntimeException( e );
        }
    }


	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#setTraceMask( Integer newValue )
     */
    public void setTraceMask( Integer newValue ) {
        try {
            // The whole mask is replaced in one write. To change a single bit, read TraceMask,
            // alter it and write the result back; those two calls are not atomic.
            Attribute attr = new Attribute( "TraceMask", newValue );
            m_connector.setAttribute( m_objectName, attr );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }
    

	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getTraceMaskValues()
     */
    public String getTraceMaskValues( ) {
        try {
            return (String) m_connector.getAttribute( m_objectName, "TraceMaskValues" );
        }
        catch( Exception e ) {
            throw new ProxyRuntimeException( e );
        }
    }



    /** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getUptime()
     */
    public Long getUptime( ) {
        try {
            // Long cast; nothing in this class states the unit.
            return (Long) m_connector.getAttribute( m_objectName, "Uptime" );
        }
        catch( Exception e ) {
            throw new ProxyRuntimeException( e );
        }
    }
    
    
	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#attemptLogFileRollover()
     */
    public void attemptLogFileRollover( ) {
        try {
            // Zero-length parameter and signature arrays describe an operation that takes no
            // arguments; the two arrays must stay the same length. clearError, clearLogFile,
            // getMetricsInfo, reload, resetMetrics, start and stop use the same empty pairing.
            Object []   params = new Object[0];
            String []   signature = new String[0];
            m_connector.invoke( m_objectName, "attemptLogFileRollover", params, signature );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }
    

    /** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#clearError()
     */
    public void clearError( ) {
        try {
            Object []   params = new Object[0];
            String []   signature = new String[0];
            // Only the operation name differs from attemptLogFileRollover above, so the remote
            // operation is chosen by name alone with an empty signature.
            m_connector.invoke( m_objectName, "clearError", params, signature );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }
    

    /** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#clearLogFile()
     */
    public void clearLogFile( ) {
        try {
            Object []   params = new Object[0];
            String []   signature = new String[0];
            m_connector.invoke( m_objectName, "clearLogFile", params, signature );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }


	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#disableAlerts( IAlert [] alerts )
     */
    public void disableAlerts( IAlert [] alerts ) {
        try {
            Object []   params = new Object[1];
            String []   signature = new String[1];
            params[0] = alerts;
            // Signature entries are type names as Class.getName reports them. For an array of
            // IAlert that is the descriptor form with a leading [L and a trailing semicolon. The
            // remote side uses these names to pick the operation, so a mistyped entry fails only
            // at call time.
            signature[0] = "[Lcom.bradetec.mf.common.metrics.IAlert;";
            
            m_connector.invoke( m_objectName, "disableAlerts", params, signature );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }


	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#disableMetrics( IMetricIdentity [] ids )
     */
    public void disableMetrics( IMetricIdentity [] ids ) {
        try {
            Object []   params = new Object[1];
            String []   signature = new String[1];
            params[0] = ids;
            // The same IMetricIdentity array descriptor is repeated in enableMetrics,
            // getActiveMetrics, getEnabledAlerts, getEnabledMetrics and getMetricsData. Moving
            // that interface to another package means updating every copy.
            signature[0] = "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;";

            m_connector.invoke( m_objectName, "disableMetrics", params, signature );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }


	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#enableAlerts( IAlert [] alerts )
     */
    public void enableAlerts( IAlert [] alerts ) {
        try {
            Object []   params = new Object[1];
            String []   signature = new String[1];
            params[0] = alerts;
            signature[0] = "[Lcom.bradetec.mf.common.metrics.IAlert;";

            // Same shape as disableAlerts with a different operation name. The array is passed by
            // reference as the single parameter.
            m_connector.invoke( m_objectName, "enableAlerts", params, signature );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }


	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#enableMetrics( IMetricIdentity [] ids )
     */
    public void enableMetrics( IMetricIdentity [] ids ) {
        try {
            Object []   params = new Object[1];
            String []   signature = new String[1];
            params[0] = ids;
            signature[0] = "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;";

            m_connector.invoke( m_objectName, "enableMetrics", params, signature );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }


	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getActiveMetrics( IMetricIdentity [] ids )
     */
    public IMetricIdentity [] getActiveMetrics( IMetricIdentity [] ids ) {
        try {
            Object []   params = new Object[1];
            String []   signature = new String[1];
            params[0] = ids;
            signature[0] = "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;";
            
            // The cast needs the returned array's runtime type to be IMetricIdentity[] or a
            // subtype. An Object[] holding only identities would still fail the cast, and that
            // failure is wrapped.
            return (IMetricIdentity [])m_connector.invoke( m_objectName, "getActiveMetrics", params, signature );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }


	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getCollectiveState( String[] instanceIDs )
     */
    public IState [] getCollectiveState( String[] instanceIDs ) {
        try {
            Object []   params = new Object[1];
            String []   signature = new String[1];
            params[0] = instanceIDs;
            // Three getCollectiveState overloads share one remote operation name and differ only
            // in signature: a String array here, a single String below, and none last. The
            // signature strings let the remote side tell them apart even when the argument is
            // null.
            signature[0] = "[Ljava.lang.String;";

            return (IState [])m_connector.invoke( m_objectName, "getCollectiveState", params, signature );            
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }


	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getCollectiveState( String configID )
     */
    public IState [] getCollectiveState( String configID ) {
        try {
            Object []   params = new Object[1];
            String []   signature = new String[1];
            params[0] = configID;
            // A plain class name rather than an array descriptor, because configID is a single
            // String. A null configID still selects this overload through the signature.
            signature[0] = "java.lang.String";
            
            return (IState [])m_connector.invoke( m_objectName, "getCollectiveState", params, signature );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }


	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getCollectiveState( )
     */
    public IState [] getCollectiveState( ) {
        try {
            Object []   params = new Object[0];
            String []   signature = new String[0];
            // The empty signature picks the no-argument remote overload.
            return (IState [])m_connector.invoke( m_objectName, "getCollectiveState", params, signature );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }


	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getEnabledAlerts( IMetricIdentity [] ids )
     */
    public IAlert [] getEnabledAlerts( IMetricIdentity [] ids ) {
        try {
            Object []   params = new Object[1];
            String []   signature = new String[1];
            params[0] = ids;
            signature[0] = "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;";

            // The input is metric identities but the output is an IAlert array, so the cast type
            // differs from the parameter type, unlike getEnabledMetrics below.
            return (IAlert [])m_connector.invoke( m_objectName, "getEnabledAlerts", params, signature );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }


	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getEnabledMetrics( IMetricIdentity [] ids )
     */
    public IMetricIdentity [] getEnabledMetrics( IMetricIdentity [] ids ) {
        try {
            Object []   params = new Object[1];
            String []   signature = new String[1];
            params[0] = ids;
            signature[0] = "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;";

            return (IMetricIdentity [])m_connector.invoke( m_objectName, "getEnabledMetrics", params, signature );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }


	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getLogExtract( Long fromPosition, Long readLength )
     */
    public String getLogExtract( Long fromPosition, Long readLength ) {
        try {
            Object []   params = new Object[2];
            String []   signature = new String[2];
            // Position and length are sent as boxed Longs, and the signature names java.lang.Long
            // rather than the primitive long to match. Either may be null; nothing here checks for
            // that.
            params[0] = fromPosition;
            params[1] = readLength;
            signature[0] = "java.lang.Long";
            signature[1] = "java.lang.Long";
            
            return (String)m_connector.invoke( m_objectName, "getLogExtract", params, signature );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }
    

	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getLogExtractAndLogFileSize( Long fromPosition, Long readLength )
     */
    public CompositeData getLogExtractAndLogFileSize( Long fromPosition, Long readLength ) {
        try {
            Object []   params = new Object[2];
            String []   signature = new String[2];
            params[0] = fromPosition;
            params[1] = readLength;
            signature[0] = "java.lang.Long";
            signature[1] = "java.lang.Long";

            // The CompositeData is returned as-is. Reading the extract and the size out of it, and
            // knowing its item names, is left to the caller.
            return (CompositeData)m_connector.invoke( m_objectName, "getLogExtractAndLogFileSize", params, signature );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }
    

	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getMetricsData( IMetricIdentity [] ids, Boolean returnTriggeredAlerts )
     */
    public IMetricsData getMetricsData( IMetricIdentity [] ids, Boolean returnTriggeredAlerts ) {
        try {
            Object []   params = new Object[2];
            String []   signature = new String[2];
            params[0] = ids;
            // The Boolean flag is the second parameter, so its signature entry must sit at index 1
            // alongside it. Swapping the order in either array would mismatch the remote
            // operation.
            params[1] = returnTriggeredAlerts;
            signature[0] = "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;";
            signature[1] = "java.lang.Boolean";
            
            return (IMetricsData) m_connector.invoke( m_objectName, "getMetricsData", params, signature );  
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }


	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#getMetricsInfo( )
     */
    public IMetricInfo [] getMetricsInfo( ) {
        try {
            Object []   params = new Object[0];
            String []   signature = new String[0];            

            // Takes no arguments and casts the result to IMetricInfo[], with the same array-type
            // cast rules as getActiveMetrics.
            return (IMetricInfo [])m_connector.invoke( m_objectName, "getMetricsInfo", params, signature );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }
    
    
    
	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#invoke( String configID, String operationName, final Object [] operationParams, final String [] operationSignature, Boolean sync, Long timeout )
     */
    public Object invoke( String configID, String operationName, final Object [] operationParams, final String [] operationSignature, Boolean sync, Long timeout ) {
        try {
            // Forwards to a remote operation named invoke that carries another operation inside
            // it. operationName, operationParams and operationSignature travel as the second,
            // third and fourth arguments, the last two as Object and String arrays. The caller
            // must keep those inner arrays the same length and fill the inner signature the way
            // this class fills its own. For example, a zero-argument operation such as clearError
            // goes as its name with two empty arrays.
            Object []   params = new Object[6];
            String []   signature = new String[6];
            params[0] = configID;
            params[1] = operationName;
            params[2] = operationParams;
            params[3] = operationSignature;
            params[4] = sync;
            params[5] = timeout;
            
            signature[0] = "java.lang.String";
            signature[1] = "java.lang.String";
            signature[2] = "[Ljava.lang.Object;";
            signature[3] = "[Ljava.lang.String;";
            signature[4] = "java.lang.Boolean";
            signature[5] = "java.lang.Long";
                
            // The result is returned uncast as Object because its type depends on the inner
            // operation. A wrong cast by the caller happens outside this try and is not wrapped.
            return m_connector.invoke( m_objectName, "invoke", params, signature );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }
    

	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#reload( )
     */
    public void reload( ) {
        try {
            Object []   params = new Object[0];
            String []   signature = new String[0]; 
            m_connector.invoke( m_objectName, "reload", params, signature );        	
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }


	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#resetMetrics( )
     */
    public void resetMetrics( ) {
        try {
            Object []   params = new Object[0];
            String []   signature = new String[0];
            m_connector.invoke( m_objectName, "resetMetrics", params, signature );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }


    /** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#saveLogFile( String filename )
     */
    public void saveLogFile( String filename ) {
        try {
            Object []   params = new Object[1];
            String []   signature = new String[1];
            params[0] = filename;
            signature[0] = "java.lang.String";
            // The filename is the only argument; no path or null check happens here.
            m_connector.invoke( m_objectName, "saveLogFile", params, signature );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }


	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#setAttribute( String configID, String attributeName, Object attributeValue, Boolean sync, Long timeout )
     */
    public ICollectiveOpStatus setAttribute( String configID, String attributeName, Object attributeValue, Boolean sync, Long timeout ) {
        try {
            // attributeValue is declared as java.lang.Object in the signature, so a value of any
            // type can be passed without changing the signature. The result is cast to
            // ICollectiveOpStatus.
            Object []   params = new Object[5];
            String []   signature = new String[5];
            params[0] = configID;
            params[1] = attributeName;
            params[2] = attributeValue;
            params[3] = sync;
            params[4] = timeout;
            
            signature[0] = "java.lang.String";
            signature[1] = "java.lang.String";
            signature[2] = "java.lang.Object";
            signature[3] = "java.lang.Boolean";
            signature[4] = "java.lang.Long";

            return (ICollectiveOpStatus)m_connector.invoke( m_objectName, "setAttribute", params, signature ); 
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }


	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#setAttributes( String configID, String[] attributeNames, Object [] attributeValues, Boolean sync, Long timeout)
     */
    public ICollectiveOpStatus setAttributes( String configID, String[] attributeNames, Object [] attributeValues, Boolean sync, Long timeout) {
        try {
            // attributeNames and attributeValues are parallel arrays: name i goes with value i,
            // and nothing here checks that their lengths match. For example, names {TraceMask,
            // RepeatMetricAlerts} would pair with values {an Integer, a Boolean}.
            Object []   params = new Object[5];
            String []   signature = new String[5];
            params[0] = configID;
            params[1] = attributeNames;
            params[2] = attributeValues;
            params[3] = sync;
            params[4] = timeout;
            
            signature[0] = "java.lang.String";
            signature[1] = "[Ljava.lang.String;";
            signature[2] = "[Ljava.lang.Object;";
            signature[3] = "java.lang.Boolean";
            signature[4] = "java.lang.Long";

            return (ICollectiveOpStatus)m_connector.invoke( m_objectName, "setAttributes", params, signature );             
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
		}
    }
    

	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#start( )
     */
    public void start( ) {
        try {
            Object []   params = new Object[0];
            String []   signature = new String[0];
            // start and stop below are plain zero-argument operations. This class neither tracks
            // nor checks state between them, so calling them in the wrong order is reported only
            // if the remote side fails.
            m_connector.invoke( m_objectName, "start", params, signature );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }
    

	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#stop( )
     */
    public void stop( ) {
        try {
            Object []   params = new Object[0];
            String []   signature = new String[0];
            m_connector.invoke( m_objectName, "stop", params, signature );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }


	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#suspendActiveRole( Integer seconds )
     */
    public void suspendActiveRole( Integer seconds ) {
        try {
            Object []   params = new Object[1];
            String []   signature = new String[1];
            params[0] = seconds;
            // seconds is sent boxed with signature java.lang.Integer; a null is passed through
            // unchanged.
            signature[0] = "java.lang.Integer";
            
            m_connector.invoke( m_objectName, "suspendActiveRole", params, signature );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }

    /** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#addNotificationListener( NotificationListener listener, NotificationFilter filter, Object handback )
     */
    public void addNotificationListener( NotificationListener listener, NotificationFilter filter, Object handback ) {
        try {
            // Registration goes straight to the connector rather than through invoke. Under the
            // JMX listener contract, the handback given here is passed back to the listener with
            // each notification.
            m_connector.addNotificationListener( m_objectName, listener, filter, handback );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }

	/** 
     * @see com.bradetec.mf.mgmtapi.runtime.IAgentManagerProxy#removeNotificationListener( NotificationListener listener )
     */
    public void removeNotificationListener( NotificationListener listener ) {
        try {
            // This form takes no filter or handback. It cannot single out one of several
            // registrations of the same listener made with different filters or handbacks.
            m_connector.removeNotificationListener( m_objectName, listener );
        }
        catch( Exception e ) {
           throw new ProxyRuntimeException( e );
        }
    }



   
}
