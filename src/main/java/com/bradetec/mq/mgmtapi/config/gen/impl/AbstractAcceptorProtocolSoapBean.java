package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IAcceptorProtocolSoapBean;
import com.bradetec.mq.mgmtapi.config.constants.IAcceptorProtocolSoapConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorProtocolSoapBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorProtocolSoapBean;

/**
 * Base bean for class 'AcceptorProtocolSoapBean'
 */
public abstract class AbstractAcceptorProtocolSoapBean extends MgmtBeanBase implements IAcceptorProtocolSoapConstants, IAcceptorProtocolSoapBean
{ 

    /**
     * Creates a new instance of 'AcceptorProtocolSoapBean'
     */
    public AbstractAcceptorProtocolSoapBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    /** direct name
     */
    public String getDirectName() throws MgmtException {
        // Reads the attribute stored under the key "DIRECT_NAME". The setter and the metadata
        // getter below use the same key, so a rename must change all three together.
        return getStringAttribute("DIRECT_NAME");
    }
    /** direct name
     * @param attribute direct name.
     */
    public void setDirectName(String attribute) throws MgmtException{
        setStringAttribute("DIRECT_NAME", attribute);
    }
    /**
     * @return metadata for attribute  direct name.
     */
    public IMgmtAttributeMetaData getDirectNameMetaData() throws MgmtException{
        return getAttributeMetaData("DIRECT_NAME");
    }
    
    /** direct type
     */
    public String getDirectType() throws MgmtException {
        // No setter is generated for DIRECT_TYPE, so through this bean the value can only be read.
        return getStringAttribute("DIRECT_TYPE");
    }
    /**
     * @return metadata for attribute  direct type.
     */
    public IMgmtAttributeMetaData getDirectTypeMetaData() throws MgmtException{
        return getAttributeMetaData("DIRECT_TYPE");
    }
    
    /** direct content map
     */
    public IAcceptorProtocolSoapBean.IAcceptorDirectContentMapType getDirectContentMap() throws MgmtException {
        // A new map wrapper is built on every call with isNew false, so it attaches to the
        // existing DIRECT_CONTENT_MAP attribute. Two calls return two distinct objects over the
        // same stored map.
        return new AcceptorProtocolSoapBean.AcceptorDirectContentMapType ( this, "DIRECT_CONTENT_MAP", false );
    }
    /**
     * @return metadata for attribute  direct content map.
     */
    public IMgmtAttributeMetaData getDirectContentMapMetaData() throws MgmtException{
        return getAttributeMetaData("DIRECT_CONTENT_MAP");
    }
    
    /** direct factory
     */
    public String getDirectFactory() throws MgmtException {
        // DIRECT_FACTORY is read-only here as well, because no setter exists for it.
        return getStringAttribute("DIRECT_FACTORY");
    }
    /**
     * @return metadata for attribute  direct factory.
     */
    public IMgmtAttributeMetaData getDirectFactoryMetaData() throws MgmtException{
        return getAttributeMetaData("DIRECT_FACTORY");
    }
    
    /** direct url map
     */
    public IAcceptorProtocolSoapBean.IHttpDirectURLMapType getDirectUrlMap() throws MgmtException {
        // Like the content map, a fresh wrapper over the existing DIRECT_URL_MAP is returned each
        // time, with isNew false.
        return new AcceptorProtocolSoapBean.HttpDirectURLMapType ( this, "DIRECT_URL_MAP", false );
    }
    /**
     * @return metadata for attribute  direct url map.
     */
    public IMgmtAttributeMetaData getDirectUrlMapMetaData() throws MgmtException{
        return getAttributeMetaData("DIRECT_URL_MAP");
    }
    
    
    /**
     * MgmtMapBase implementation for Map of Map.
     */
    public static class AbstractAcceptorDirectContentMapType extends MgmtMapBase implements IAbstractAcceptorProtocolSoapBean.IAbstractAcceptorDirectContentMapType {
    
        /**
         * Creates a MgmtMapBase implementation for Map of Map
         *
         * @param parent parent object
         * @param name name of the Map
         * @param isNew new or existing map.
         */ 
        public AbstractAcceptorDirectContentMapType ( IMgmtBase parent, String name, boolean isNew ) throws MgmtException {
            // The isNew flag is passed straight to the map base. Callers here pass false to bind
            // to an existing map.
            super ( parent, name, isNew );
        }
        
        /**
         * Access item in Map
         *
         * @param key
         * @return IAcceptorDirectContentMapItemType
         */
        public IAcceptorProtocolSoapBean.IAcceptorDirectContentMapItemType getItem(String key) throws MgmtException {
            // Wraps the entry under the given key as an existing item, with isNew false. Existence
            // of the key is not checked here.
            return new AcceptorProtocolSoapBean.AcceptorDirectContentMapItemType(this, key, false);
        }
        
        
          /**
         * Create a new item in Map.
         * Does not register the new item into the Map structure. It needs to be added.
         *
         * @return IAcceptorDirectContentMapItemType
         */
        public IAcceptorProtocolSoapBean.IAcceptorDirectContentMapItemType createItem() throws MgmtException
        {
            // The placeholder name "item" is used only until addItem stores the object under its
            // real key. Until then it is not part of the map.
            return new AcceptorProtocolSoapBean.AcceptorDirectContentMapItemType(this, "item", true);
        }
        
        /**
         * Add item into Map. 
         *
         * @param key
         * @param item
         */
        public void addItem( String key, IAcceptorProtocolSoapBean.IAcceptorDirectContentMapItemType item) throws MgmtException{
            // This is the step that registers an item from createItem under the caller's key.
            super.add( key, item );
        }  
         
        /**
         * delete item from Map. 
         *
         * @param key
         */
        public void deleteItem( String key ) throws MgmtException{
            super.delete( key );
        }     
        
        /**
         * Every entry shares the metadata of the single "item" attribute, whatever its key.
         */
        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException {
            return this.getAttributeMetaData ( "item" );
        }
                    
        
    }
    
    /**
     * MgmtMapBase implementation for Map of Map.
     */
    public static class AbstractHttpDirectURLMapType extends MgmtMapBase implements IAbstractAcceptorProtocolSoapBean.IAbstractHttpDirectURLMapType {
    
        /**
         * Creates a MgmtMapBase implementation for Map of Map
         *
         * @param parent parent object
         * @param name name of the Map
         * @param isNew new or existing map.
         */ 
        public AbstractHttpDirectURLMapType ( IMgmtBase parent, String name, boolean isNew ) throws MgmtException {
            super ( parent, name, isNew );
        }
        
        /**
         * Access item in Map
         *
         * @param key
         * @return IMgmtBeanBase
         */
        public IMgmtBeanBase getItem(String key) throws MgmtException {
            // The stored value is cast to IMgmtBeanBase. A value of any other type fails here with
            // ClassCastException.
            return (IMgmtBeanBase) super.getAttribute ( key );
        }
        
        
         
        /**
         * Add item into Map. 
         *
         * @param key
         * @param item
         */
        public void addItem( String key, IMgmtBeanBase item) throws MgmtException{
            // Entries in this map are generic beans; unlike the content map, no typed createItem
            // is offered.
            super.add( key, item );
        }  
         
        /**
         * delete item from Map. 
         *
         * @param key
         */
        public void deleteItem( String key ) throws MgmtException{
            super.delete( key );
        }     
        
        /**
         * One metadata descriptor named "item" covers all URL map entries.
         */
        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException {
            return this.getAttributeMetaData ( "item" );
        }
                    
        
    }
    
   /**
    * Sub-bean for one entry of the direct content map. It holds a JMS type and an HTTP type.
    */
   public static class AbstractAcceptorDirectContentMapItemType extends MgmtSubBeanBase implements IAbstractAcceptorProtocolSoapBean.IAbstractAcceptorDirectContentMapItemType{

		public AbstractAcceptorDirectContentMapItemType(IMgmtBase parent, String name, boolean isNew)  throws MgmtException{
			// An isNew value of true comes from createItem, and false comes from getItem.
			super( parent, name, isNew );
		}
		
		
    
	    /** jms type
	     */
	    public String getJmsType() throws MgmtException {
	        // Reads JMS_TYPE from this entry, not from the parent bean.
	        return getStringAttribute("JMS_TYPE");
	    }
	    /** jms type
	     * @param attribute jms type.
	     */
	    public void setJmsType(String attribute) throws MgmtException{
	        setStringAttribute("JMS_TYPE", attribute);
	    }
	    /**
	     * @return metadata for attribute  jms type.
	     */
	    public IMgmtAttributeMetaData getJmsTypeMetaData() throws MgmtException{
	        return getAttributeMetaData("JMS_TYPE");
	    }
	    
	    /** http type
	     */
	    public String getHttpType() throws MgmtException {
	        // HTTP_TYPE lives alongside JMS_TYPE in the same entry.
	        return getStringAttribute("HTTP_TYPE");
	    }
	    /** http type
	     * @param attribute http type.
	     */
	    public void setHttpType(String attribute) throws MgmtException{
	        setStringAttribute("HTTP_TYPE", attribute);
	    }
	    /**
	     * @return metadata for attribute  http type.
	     */
	    public IMgmtAttributeMetaData getHttpTypeMetaData() throws MgmtException{
	        return getAttributeMetaData("HTTP_TYPE");
	    }
	    
    

    	
}

}
