/*
 * Maps a container-collection configuration bean onto named attributes of the management bean
 * base. Its one attribute is a map of containers: each get builds a new map wrapper from
 * ContainerCollectionBean with this bean as parent, and entries are sub-beans holding a runtime id
 * string and a reference to another bean.
 */
package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mf.mgmtapi.config.IContainerCollectionBean;
import com.bradetec.mf.mgmtapi.config.constants.IContainerCollectionConstants;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractContainerCollectionBean;
import com.bradetec.mf.mgmtapi.config.impl.ContainerCollectionBean;

public abstract class 
	AbstractContainerCollectionBean
extends 
	MgmtBeanBase
implements 
	IContainerCollectionConstants
,	IContainerCollectionBean
{
	public					
		AbstractContainerCollectionBean( MgmtBeanFactory factory )
	{
		super( factory );
	}

	public IContainersSet		
		getContainers( )
			throws MgmtException
	{
		// A new wrapper is built on each call with asNew false; there is no setter or create
		// method, so containers are changed only through the returned map.
		return new ContainerCollectionBean.ContainersSet( this, "CONTAINERS", false );
	}

	public IMgmtAttributeMetaData	getContainersMetaData( )
			throws MgmtException
	{
		return getAttributeMetaData( "CONTAINERS" );
	}

	
	
	
	public static class 
		AbstractContainersSet
	extends 
		MgmtMapBase
	implements 
		IAbstractContainerCollectionBean.IAbstractContainersSet
	{
		public 		AbstractContainersSet( IMgmtBase parent, String attrName, boolean asNew ) throws MgmtException
		{
			super( parent, attrName, asNew );
		}
	
		public IContainer  getEntry( String name )
			throws MgmtException
		{
			return new ContainerCollectionBean.Container( this, name, false );
		}
	
		public IContainer  createEntry()
			throws MgmtException
		{
			// Created under the placeholder name "entry", which is also the metadata name; the
			// real key is the one later passed to addEntry.
			return new ContainerCollectionBean.Container( this, "entry", true );
		}
	
		public void 		addEntry( String name, IContainer entry )
			throws MgmtException
		{
			// The name given here becomes the container's map key.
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
		AbstractContainer
	extends 
		MgmtSubBeanBase
	implements 
		IAbstractContainerCollectionBean.IAbstractContainer
	{
		public 
			AbstractContainer( IMgmtBase parent, String attrName,  boolean asNew ) 
				throws MgmtException
		{
			super( parent, attrName, asNew );
		}

	
		public String	
			getContainerRuntimeId( )
				throws MgmtException
		{
			// Read from the container sub-bean's own attributes rather than from the collection
			// bean.
			return getStringAttribute( "CONTAINER_RUNTIME_ID" );
		}
	
		public void					
			setContainerRuntimeId( String value )
				throws MgmtException
		{
			setStringAttribute( "CONTAINER_RUNTIME_ID", value );
		}
	
		public IMgmtAttributeMetaData	getContainerRuntimeIdMetaData()
				throws MgmtException
		{
			return getAttributeMetaData( "CONTAINER_RUNTIME_ID" );
		}
	
		public IMgmtBeanBase	getConfigRef()
				throws MgmtException
		{
		  // Returns the referenced bean itself rather than a copy held inside the container.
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
	

}
