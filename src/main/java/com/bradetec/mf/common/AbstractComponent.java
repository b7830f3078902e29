package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IFSElementChange;
import com.bradetec.mf.common.config.INamingNotification;
import com.bradetec.mf.common.info.IManagementInfo;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mx.util.IEmptyArray;

import java.util.ArrayList;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

/**
 * Base for components: tracks lifecycle state, start time and trace mask, and sends a state
 * notification when the state changes to 1 or 3.
 */
public abstract class AbstractComponent implements IComponent    
{
	// Attributes
    protected short         m_state         = 0;    
    protected long          m_startTime     = 0;
    protected IComponentContext m_context;
    public int m_traceMask = 0;
    
    /**
     * Last state notification sent. It lets a repeated notification for the same state be skipped.
     */
    private INotification   m_lastStateNotification = null;
    
    // Constants        
    private static final String DEFAULT_TRACE_MASK_VALUES = "1=verbose,2=set attributes,4=operation invoked,8=notification sent";
    private static final String ENABLE_METRICS_ATTR = "ENABLE_METRICS";
    
    //
    // IComponent interface implementation
    //
    
    /**
     * Initializes this component. If a component overrides this
     * method, it should call the superclass's implementation.
     */
    public void init( IComponentContext context )
    {
    	// Assigns the state field directly, so init sends no state notification. setState is not
    	// called here.
    	m_context = context;
        m_state = 1;
    }
    
    /**
     * Starts this component. If the component overrides this method,
     * it should call the superclass's implementation.
     */
    public synchronized void start()
    { 
        // The state is set to online (3) and its notification is sent before the start time is
        // recorded.
        setState( (short)3 );
        
        m_startTime = System.currentTimeMillis();
    }
    
    /**
     * Stops this component. If the component overrides this method,
     * it should call the superclass's implementation.
     */
    public synchronized void stop()
    {
        // Returning to state 1 sends the initialized notification, unless the last notification
        // sent was already for that state.
        setState( (short)1 );        
        // A zero start time makes getUptime report 0 while the component is stopped.
        m_startTime = 0;
    }
    
    /**
     * Destroy this component. If the component overrides this method,
     * it should call the superclass's implementation.
     */
    public void destroy()
    {
        // The context is cleared here. After destroy, any call that uses it, such as setState to 1
        // or 3 or validateOnline, fails.
        m_state = 0;
        m_context = null;
    }
    
    /**
     * Gets the current state of this component.
     * @return The component state (<code>IComponentState.STATE_*</code>).
     * @see com.bradetec.mf.common.runtime.IComponentState
     */
    public Short getState()    
    {
        return new Short( m_state );
    }
    
    public String getStateString()
    {
    	// m_state is used as an index into STATE_TEXT, so every state value must be a valid index
    	// of that array.
    	return IComponentState.STATE_TEXT[m_state];
    }
    
    public Long getUptime()
    {
        // Elapsed milliseconds since start. For example, a start at 1000 and a current time of
        // 4500 give 3500; if not started, the result is 0.
        long uptime = m_startTime == 0 ? 0 : System.currentTimeMillis() - m_startTime;
        
        return new Long( uptime );
    }
    
    public void enableMetrics( IMetricIdentity[] metricIds )
    {
        // Default implementation does nothing    	
    }
        
    public void disableMetrics( IMetricIdentity[] metricIds )
    {
        // Default implementation does nothing    	
    }
        
    public String[] getInstanceMetricNames( IMetricIdentity metricId )
    {
        // Default implementation returns no instances    	
    	return null;
    }
    
    public IManagementInfo[] getManagementInfo()
    {
    	return new IManagementInfo[0];
    }
    
    /**
     * Return MBeanAttributeInfo for each of the attributes exposed by
     * this MBean, taken from the management info of this component,
     * or null if there are none. Subclasses may use this if they choose
     * to expose management functionality using a Java MBean interface
     * instead of using the information returned from the IComponent
     * interface.
     */
    public MBeanAttributeInfo[] getAttributeInfos()
    {
    	// The next three methods filter the same management info by type. Each returns null, never
    	// an empty array, when nothing matches.
    	IManagementInfo[] mgmtInfos = getManagementInfo();
    	if( mgmtInfos == null || mgmtInfos.length == 0)
    	{
    		return null;
    	}
    	
    	ArrayList infos = new ArrayList();
    	for( int i = 0; i < mgmtInfos.length; i++ )
    	{
    		if( mgmtInfos[i] instanceof MBeanAttributeInfo )
    		{
    			infos.add( mgmtInfos[i] );
    		}
    	}
    	if( infos.size() == 0 )
    	{
    		return null;
    	}
    	
    	// The typed empty array sets the runtime type of the result, so the cast to
    	// MBeanAttributeInfo[] succeeds.
    	return (MBeanAttributeInfo[])infos.toArray( IEmptyArray.EMPTY_ATTRIBUTE_INFO_ARRAY );
    }
    
    /**
     * Return MBeanOperationInfo for each of the operations exposed by
     * this MBean, taken from the management info of this component,
     * or null if there are none. Subclasses may use this if they choose
     * to expose management functionality using a Java MBean interface
     * instead of using the information returned from the IComponent
     * interface.
     */
    public MBeanOperationInfo[] getOperationInfos()
    {
    	IManagementInfo[] mgmtInfos = getManagementInfo();
    	if( mgmtInfos == null || mgmtInfos.length == 0)
    	{
    		return null;
    	}
    	
    	ArrayList infos = new ArrayList();
    	for( int i = 0; i < mgmtInfos.length; i++ )
    	{
    		if( mgmtInfos[i] instanceof MBeanOperationInfo )
    		{
    			infos.add( mgmtInfos[i] );
    		}
    	}
    	if( infos.size() == 0 )
    	{
    		return null;
    	}
    	
    	return (MBeanOperationInfo[])infos.toArray( IEmptyArray.EMPTY_OPERATION_INFO_ARRAY );
    }
    
    /**
     * Return MBeanNotificationInfo for each of the notifications exposed
     * by this MBean, taken from the management info of this component,
     * or null if there are none. Subclasses may use this if they choose
     * to expose management functionality using a Java MBean interface
     * instead of using the information returned from the IComponent
     * interface.
     */
    public MBeanNotificationInfo[] getNotificationInfos()
    {
    	IManagementInfo[] mgmtInfos = getManagementInfo();
    	if( mgmtInfos == null || mgmtInfos.length == 0)
    	{
    		return null;
    	}
    	
    	ArrayList infos = new ArrayList();
    	for( int i = 0; i < mgmtInfos.length; i++ )
    	{
    		if( mgmtInfos[i] instanceof MBeanNotificationInfo )
    		{
    			infos.add( mgmtInfos[i] );
    		}
    	}
    	if( infos.size() == 0 )
    	{
    		return null;
    	}
    	
    	return (MBeanNotificationInfo[])infos.toArray( IEmptyArray.EMPTY_NOTIFICATION_INFO_ARRAY );
    }

    public Integer getTraceMask()
    {
        return new Integer( m_traceMask );
    }
    
    public void setTraceMask( Integer traceMask )
    {
        // A null argument throws NullPointerException. Negative masks are clamped to 0.
        m_traceMask = traceMask.intValue();
        if( m_traceMask < 0 )
        {
            m_traceMask = 0;
        }
    }

    public String getTraceMaskValues()
    {
        return DEFAULT_TRACE_MASK_VALUES;
    }

    public synchronized void handleElementChange( IElementChange elementChange )
    {
        // Default implementation of this interface method does nothing.
    }    
    
    public void handleFSNamingNotification( INamingNotification notification )
    {
        // Default implementation of this interface method does nothing.
    }    
    
    public void handleFileChange( IFSElementChange fileChange )
    {
        // Default implementation of this interface method does nothing.
    }
    
    //
    // Methods not in the IComponent interface
    //

    protected void setState( short state )
    {
        // Setting the current state again does nothing and sends no notification.
        if( m_state != state )
        {
            m_state = state;
            
            // Only the initialized (1) and online (3) states are notified
            switch( m_state )
            {
                case 1:
                    // The true flag suppresses the notification if the last one sent was already
                    // for state 1.
                    sendStateNotification( state,
                                           3,
                                           (short)0,
                                           true );
                    break;

                case 3:
                    sendStateNotification( state,
                                           3,
                                           (short)0,
                                           false );
                    break;
                    
                default:
                    break;
            }
        }
    }
    
    protected void sendStateNotification( int state, 
                                          int severityLevel,
                                          short logType )
    {
        sendStateNotification( state, severityLevel, logType, false );
    }

    // Send a state notification unless the parameter is true and the
    // last state notification sent was for the same state.
    private void sendStateNotification( int state, 
                                        int severityLevel,
                                        short logType,
                                        boolean checkLastNotification )
    {
        // Only the event name of the previous notification is compared, against the text of the
        // new state.
        if (checkLastNotification &&
            m_lastStateNotification != null &&
            m_lastStateNotification.getEventName().equals( IComponentState.STATE_TEXT[ state ] ))
        {
            // Don't send duplicate notification.
            return;
        }        

        // Needs a live context, so this fails once destroy has cleared it.
        INotification notification 
            = m_context.createNotification( (short)0,
                                            INotification.SUBCATEGORY_TEXT[ 0 ],
                                            IComponentState.STATE_TEXT[ state ],
                                            severityLevel );
        // The reference to the notification is kept only after the send call returns normally.
        notification.setLogType( logType );

        // Send the notification.
        m_context.sendNotification( notification );
        
        // Remember what notification we sent.
        m_lastStateNotification = notification;
    }
    
    protected boolean matchesMetricPattern( String metricType, String metricPattern )
    {
        // Null or empty arguments are rejected, so the pattern always has at least one character
        // below.
        if( metricType == null || metricPattern == null ||
            metricType.length() < 1 || metricPattern.length() <1)
        {
            throw new IllegalArgumentException();    
        }
        
        // Is this a direct match?
        if( metricType.equals( metricPattern ))
        {
            return true;
        }
        
        // Does the pattern match everything?
        if( metricPattern.equals( "*" ))
        {
            return true;
        }
        
        // If the pattern ends with a *, does the type start with the
        // pattern without its last two characters?
        if( metricPattern.endsWith("*"))
        {
            // Drops the trailing "*" and the character before it. For example, "a.b.*" (length 5)
            // gives the prefix "a.b". A one-character pattern here can only be "*", which has
            // already returned, so the end index is never negative.
            String prefix = metricPattern.substring( 0, metricPattern.length() - 2 );
            if( metricType.startsWith( prefix ))
            {
                return true;    
            }
        }
        
        // Didn't match any of the rules...
        return false;    
    }
    
    protected void validateOnline()
    {
        // Only state 3 counts as online.
        if( m_state != 3 )
        {
            throw new IllegalStateException( m_context.getComponentName().getComponentName() + 
                                             " is not online" );
        }
    }
}
