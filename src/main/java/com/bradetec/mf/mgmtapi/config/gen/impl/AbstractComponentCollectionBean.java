/*
 * Maps a component-collection configuration bean onto named attributes of the management bean
 * base. Scalar settings are read and written through typed integer, string and reference
 * accessors. Each nested collection is wrapped in a list, map or sub-bean object built with its
 * owner as parent and the attribute name as key. A get of a collection builds a new wrapper from
 * ComponentCollectionBean passing false, a create builds one passing true, and a set stores a
 * wrapper back under the same name. Components are a map of sub-beans holding a runtime id and a
 * bean reference; notification monitors are a map of sub-beans holding an interval, two thresholds
 * and a notification list.
 */
package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtListBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mf.mgmtapi.config.IComponentCollectionBean;
import com.bradetec.mf.mgmtapi.config.constants.IComponentCollectionConstants;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractComponentCollectionBean;
import com.bradetec.mf.mgmtapi.config.impl.ComponentCollectionBean;

/**
 * Attribute names are string literals repeated across each getter, setter, create and metadata
 * method, so renaming an attribute means changing every copy together or the methods stop
 * addressing the same value.
 */
public abstract class 
	AbstractComponentCollectionBean
extends 
	MgmtBeanBase
implements 
	IComponentCollectionConstants
,	IComponentCollectionBean
{
	public					
		AbstractComponentCollectionBean( MgmtBeanFactory factory )
	{
		// The factory is handed to the base class unchanged; this class keeps no state of its own.
		super( factory );
	}

	public INotifListType		
		getForwardNotifications( )
			throws MgmtException
	{
		// A new wrapper is built on every call, so two calls return two distinct objects over the
		// same attribute rather than a cached instance.
		return new ComponentCollectionBean.NotifListType( this, "FORWARD_NOTIFICATIONS", false );
	}

	public void					
		setForwardNotifications( INotifListType value )
			throws MgmtException
	{
		// Stores whatever wrapper the caller passes, typically one obtained from
		// createForwardNotifications, under the same name the getter reads.
		super.setAttribute( "FORWARD_NOTIFICATIONS", value );
	}

	public INotifListType		
		createForwardNotifications( )
			throws MgmtException
	{
		// Differs from the getter only in passing true instead of false for the asNew flag.
		return new ComponentCollectionBean.NotifListType( this, "FORWARD_NOTIFICATIONS", true );
	}

	public IMgmtAttributeMetaData	getForwardNotificationsMetaData( )
			throws MgmtException
	{
		return getAttributeMetaData( "FORWARD_NOTIFICATIONS" );
	}

	public IComponentsSet		
		getComponents( )
			throws MgmtException
	{
		// Components have only this getter here, with no setter or create method, so the set is
		// changed through the add and delete methods of the returned wrapper.
		return new ComponentCollectionBean.ComponentsSet( this, "COMPONENTS", false );
	}

	public IMgmtAttributeMetaData	getComponentsMetaData( )
			throws MgmtException
	{
		return getAttributeMetaData( "COMPONENTS" );
	}

	public int					
		getMetricsRefreshIntervalSeconds( )
			throws MgmtException
	{
		// Unlike the monitor thresholds, this integer has no overload taking a default, so any
		// failure of the lookup reaches the caller.
		return getIntegerAttribute( "METRICS_REFRESH_INTERVAL_SECONDS" );
	}

	public void					
		setMetricsRefreshIntervalSeconds( int value )
			throws MgmtException
	{
		setIntegerAttribute( "METRICS_REFRESH_INTERVAL_SECONDS", value );
	}

	public IMgmtAttributeMetaData	
		getMetricsRefreshIntervalSecondsMetaData( )
			throws MgmtException
	{
		return getAttributeMetaData( "METRICS_REFRESH_INTERVAL_SECONDS" );
	}

	public IMonitorsSet			
		getNotificationMonitors( )
			throws MgmtException
	{
		// Built like the forward-notification list, but the wrapper is a map keyed by monitor
		// name.
		return new ComponentCollectionBean.MonitorsSet( this, "NOTIFICATION_MONITORS", false );
	}

	public void					
		setNotificationMonitors( IMonitorsSet value )
			throws MgmtException
	{
		super.setAttribute( "NOTIFICATION_MONITORS", value );
	}

	public IMonitorsSet			
		createNotificationMonitors( )
			throws MgmtException
	{
		// Pair with setNotificationMonitors to store the map built here under the same attribute
		// name.
		return new ComponentCollectionBean.MonitorsSet( this, "NOTIFICATION_MONITORS", true );
	}

	public IMgmtAttributeMetaData	getNotificationMonitorsMetaData( )
			throws MgmtException
	{
		return getAttributeMetaData( "NOTIFICATION_MONITORS" );
	}

	public IMetricListType		
		getMonitorMetrics( )
			throws MgmtException
	{
		return new ComponentCollectionBean.MetricListType( this, "MONITOR_METRICS", false );
	}

	public void					
		setMonitorMetrics( IMetricListType value )
			throws MgmtException
	{
		super.setAttribute( "MONITOR_METRICS", value );
	}

	public IMetricListType		
		createMonitorMetrics( )
			throws MgmtException
	{
		// Passes true where getMonitorMetrics passes false; the attribute name is otherwise
		// identical.
		return new ComponentCollectionBean.MetricListType( this, "MONITOR_METRICS", true );
	}

	public IMgmtAttributeMetaData	getMonitorMetricsMetaData( )
			throws MgmtException
	{
		return getAttributeMetaData( "MONITOR_METRICS" );
	}

	
	
	
	/**
	 * Exposes a list of strings whose positions are stored as attribute keys, with item changes
	 * delegated to the list base.
	 */
	public static class 
		AbstractNotifListType
	extends 
		MgmtListBase
	implements 
		IAbstractComponentCollectionBean.IAbstractNotifListType
	{
		public 				AbstractNotifListType( IMgmtBase parent, String attrName,  boolean asNew ) throws MgmtException
		{
			super( parent, attrName, asNew );
		}
		
		public String	getListItem( int index )
			throws MgmtException
		{
			// The position becomes the key as its decimal text, so index 3 reads key "3"; the
			// value is cast to String, so a stored value of another type raises
			// ClassCastException.
			return (String) super.getAttribute( Integer.toString(index) );
		}
		
		public void		addListItem( String value )
			throws MgmtException
		{
			super.add( value );
		}
		
		public void		insertListItem( int index, String value )
			throws MgmtException
		{
			super.insert( index, value );
		}
		
		public void		deleteListItem( int index )
			throws MgmtException
		{
			super.delete( index );
		}
		
		public IMgmtAttributeMetaData 	    getListItemMetaData()
			throws MgmtException
        {
            // All positions share one metadata entry under the fixed name "listItem" rather than
            // one per index.
            return getAttributeMetaData( "listItem" );
        }
	
	}
	
	public static class 
		AbstractComponentsSet
	extends 
		MgmtMapBase
	implements 
		IAbstractComponentCollectionBean.IAbstractComponentsSet
	{
		public 		AbstractComponentsSet( IMgmtBase parent, String attrName, boolean asNew ) throws MgmtException
		{
			super( parent, attrName, asNew );
		}
	
		public IComponent  getEntry( String name )
			throws MgmtException
		{
			// The caller's name becomes the sub-bean's attribute name with asNew false; nothing
			// here checks that the entry exists.
			return new ComponentCollectionBean.Component( this, name, false );
		}
	
		public IComponent  createEntry()
			throws MgmtException
		{
			// Uses the fixed placeholder name "entry", the same name the metadata lookup uses; the
			// real key is supplied later to addEntry.
			return new ComponentCollectionBean.Component( this, "entry", true );
		}
	
		public void 		addEntry( String name, IComponent entry )
			throws MgmtException
		{
			// The name given here, not the placeholder used at creation, becomes the map key.
			super.add( name, entry );
		}
	
		public void		deleteEntry( String name )
			throws MgmtException
		{
			super.delete( name );
		}
		
		public IMgmtAttributeMetaData		getEntryMetaData()
			throws MgmtException
		{
			return getAttributeMetaData( "entry" );
		}
	
	}
	
	public static class 
		AbstractMonitorsSet
	extends 
		MgmtMapBase
	implements 
		IAbstractComponentCollectionBean.IAbstractMonitorsSet
	{
		public 		AbstractMonitorsSet( IMgmtBase parent, String attrName, boolean asNew ) throws MgmtException
		{
			super( parent, attrName, asNew );
		}
	
		public IMonitorType  getMonitor( String name )
			throws MgmtException
		{
			return new ComponentCollectionBean.MonitorType( this, name, false );
		}
	
		public IMonitorType  createMonitor()
			throws MgmtException
		{
			// As with components, the placeholder "monitor" is the metadata name, and the key
			// comes from addMonitor.
			return new ComponentCollectionBean.MonitorType( this, "monitor", true );
		}
	
		public void 		addMonitor( String name, IMonitorType entry )
			throws MgmtException
		{
			super.add( name, entry );
		}
	
		public void		deleteMonitor( String name )
			throws MgmtException
		{
			super.delete( name );
		}
		
		public IMgmtAttributeMetaData		getMonitorMetaData()
			throws MgmtException
		{
			return getAttributeMetaData( "monitor" );
		}
	
	}
	
	public static class 
		AbstractMetricListType
	extends 
		MgmtListBase
	implements 
		IAbstractComponentCollectionBean.IAbstractMetricListType
	{
		public 				AbstractMetricListType( IMgmtBase parent, String attrName,  boolean asNew ) throws MgmtException
		{
			super( parent, attrName, asNew );
		}
		
		public String	getListItem( int index )
			throws MgmtException
		{
			// Same index-to-key conversion as the notification list: index 0 reads key "0", and
			// the result is cast to String.
			return (String) super.getAttribute( Integer.toString(index) );
		}
		
		public void		addListItem( String value )
			throws MgmtException
		{
			super.add( value );
		}
		
		public void		insertListItem( int index, String value )
			throws MgmtException
		{
			super.insert( index, value );
		}
		
		public void		deleteListItem( int index )
			throws MgmtException
		{
			super.delete( index );
		}
		
		public IMgmtAttributeMetaData 	    getListItemMetaData()
			throws MgmtException
        {
            return getAttributeMetaData( "listItem" );
        }
	
	}
	
	public static class 
		AbstractComponent
	extends 
		MgmtSubBeanBase
	implements 
		IAbstractComponentCollectionBean.IAbstractComponent
	{
		public 
			AbstractComponent( IMgmtBase parent, String attrName,  boolean asNew ) 
				throws MgmtException
		{
			super( parent, attrName, asNew );
		}

	
		public String	
			getComponentRuntimeId( )
				throws MgmtException
		{
			// The runtime id is read as a plain string attribute of this sub-bean, not of the
			// collection bean.
			return getStringAttribute( "COMPONENT_RUNTIME_ID" );
		}
	
		public void					
			setComponentRuntimeId( String value )
				throws MgmtException
		{
			setStringAttribute( "COMPONENT_RUNTIME_ID", value );
		}
	
		public IMgmtAttributeMetaData	getComponentRuntimeIdMetaData()
				throws MgmtException
		{
			return getAttributeMetaData( "COMPONENT_RUNTIME_ID" );
		}
	
		public IMgmtBeanBase	getConfigRef()
				throws MgmtException
		{
		  // Returns another bean by reference, so the component points at a configuration bean
		  // held elsewhere rather than containing a copy of it.
		  return getReferenceAttribute( "CONFIG_REF" );
		}
	
		public void		setConfigRef( IMgmtBeanBase ref )
				throws MgmtException
		{
		  setReferenceAttribute( "CONFIG_REF", ref );
		}
		public IMgmtAttributeMetaData				getConfigRefMetaData()
				throws MgmtException
		{
		  return getAttributeMetaData( "CONFIG_REF" );
		}

	
	}
	
	public static class 
		AbstractMonitorType
	extends 
		MgmtSubBeanBase
	implements 
		IAbstractComponentCollectionBean.IAbstractMonitorType
	{
		public 
			AbstractMonitorType( IMgmtBase parent, String attrName,  boolean asNew ) 
				throws MgmtException
		{
			super( parent, attrName, asNew );
		}

	
		public int					
			getIntervalSeconds( )
				throws MgmtException
		{
			return getIntegerAttribute( "INTERVAL_SECONDS" );
		}
	
		public void					
			setIntervalSeconds( int value )
				throws MgmtException
		{
			setIntegerAttribute( "INTERVAL_SECONDS", value );
		}
	
		public IMgmtAttributeMetaData	getIntervalSecondsMetaData()
				throws MgmtException
		{
			return getAttributeMetaData( "INTERVAL_SECONDS" );
		}
	
		public INotifList			getMonitorNotifications( )
				throws MgmtException
		{
		  // Monitor notifications have only a getter here, with no setter or create method, so
		  // they are changed through the returned list.
		  return new ComponentCollectionBean.NotifList( this, "MONITOR_NOTIFICATIONS", false );
		}
	
		public IMgmtAttributeMetaData	getMonitorNotificationsMetaData()
				throws MgmtException
		{
			return getAttributeMetaData( "MONITOR_NOTIFICATIONS" );
		}
	
		public int					
			getLowThreshold( )
				throws MgmtException
		{
			return getIntegerAttribute( "LOW_THRESHOLD" );
		}
	
	    /**
	     * Only AttributeNotFoundException is turned into the default; any other failure still
	     * reaches the caller.
	     */
	    public int					
	    	getLowThreshold(int defValue)
	    		throws MgmtException
	    {
	        try
	        {
	            return getIntegerAttribute( "LOW_THRESHOLD" );
	        }
	        catch ( AttributeNotFoundException ex )
	        {
	        	// For example, with LOW_THRESHOLD never set, getLowThreshold(10) returns 10 while
	        	// getLowThreshold() fails.
	        	return defValue;	
	        }
	    }

		public void					
			setLowThreshold( int value )
				throws MgmtException
		{
			setIntegerAttribute( "LOW_THRESHOLD", value );
		}
	
		public IMgmtAttributeMetaData	getLowThresholdMetaData()
				throws MgmtException
		{
			return getAttributeMetaData( "LOW_THRESHOLD" );
		}
	
		public int					
			getHighThreshold( )
				throws MgmtException
		{
			return getIntegerAttribute( "HIGH_THRESHOLD" );
		}
	
	    public int					
	    	getHighThreshold(int defValue)
	    		throws MgmtException
	    {
	        try
	        {
	            return getIntegerAttribute( "HIGH_THRESHOLD" );
	        }
	        catch ( AttributeNotFoundException ex )
	        {
	        	// Same fallback as the low threshold: with HIGH_THRESHOLD absent,
	        	// getHighThreshold(90) returns 90.
	        	return defValue;	
	        }
	    }

		public void					
			setHighThreshold( int value )
				throws MgmtException
		{
			setIntegerAttribute( "HIGH_THRESHOLD", value );
		}
	
		public IMgmtAttributeMetaData	getHighThresholdMetaData()
				throws MgmtException
		{
			return getAttributeMetaData( "HIGH_THRESHOLD" );
		}

	
	}
	
	/**
	 * Behaves the same as AbstractNotifListType but implements a separate interface, used for the
	 * monitor's own notification list.
	 */
	public static class 
		AbstractNotifList
	extends 
		MgmtListBase
	implements 
		IAbstractComponentCollectionBean.IAbstractNotifList
	{
		public 				AbstractNotifList( IMgmtBase parent, String attrName,  boolean asNew ) throws MgmtException
		{
			super( parent, attrName, asNew );
		}
		
		public String	getListItem( int index )
			throws MgmtException
		{
			// Index 1 reads key "1"; items are cast to String as in the other lists.
			return (String) super.getAttribute( Integer.toString(index) );
		}
		
		public void		addListItem( String value )
			throws MgmtException
		{
			super.add( value );
		}
		
		public void		insertListItem( int index, String value )
			throws MgmtException
		{
			super.insert( index, value );
		}
		
		public void		deleteListItem( int index )
			throws MgmtException
		{
			super.delete( index );
		}
		
		public IMgmtAttributeMetaData 	    getListItemMetaData()
			throws MgmtException
        {
            return getAttributeMetaData( "listItem" );
        }
	
	}
	

}
