/*
 * Gives typed access to an acceptor protocol node. It has string attributes (DIRECT_NAME,
 * DIRECT_TYPE, DIRECT_FACTORY) and two keyed maps, DIRECT_CONTENT_MAP and DIRECT_URL_MAP. Scalar
 * accessors pass fixed keys to the MgmtBeanBase helpers. The map getters wrap this bean in nested
 * MgmtMapBase types. The content map hands out AbstractAcceptorDirectContentMapItemType sub-beans
 * with JMS_TYPE and HTTP_TYPE strings, while the URL map stores plain IMgmtBeanBase values. New
 * content map entries come from createItem and are stored under a caller key with addItem.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IAcceptorProtocolBean;
import com.bradetec.mq.mgmtapi.config.constants.IAcceptorProtocolConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorProtocolBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorProtocolBean;

public abstract class AbstractAcceptorProtocolBean extends MgmtBeanBase implements IAcceptorProtocolConstants, IAcceptorProtocolBean {

    /**
     * The factory goes to MgmtBeanBase; this class keeps no fields.
     */
    public AbstractAcceptorProtocolBean(MgmtBeanFactory factory) {
        super(factory);
    }
        
    public String getDirectName() throws MgmtException {
		return getStringAttribute("DIRECT_NAME");
	}

	public void setDirectName(String directName) throws MgmtException {
		setStringAttribute("DIRECT_NAME", directName);
	}

	public IMgmtAttributeMetaData getDirectNameMetaData() throws MgmtException {
		return getAttributeMetaData("DIRECT_NAME");
	}
        
    /**
     * DIRECT_TYPE and DIRECT_FACTORY have getters and metadata but no setters here, unlike
     * DIRECT_NAME.
     */
    public String getDirectType() throws MgmtException {
		return getStringAttribute("DIRECT_TYPE");
	}

	public IMgmtAttributeMetaData getDirectTypeMetaData() throws MgmtException {
		return getAttributeMetaData("DIRECT_TYPE");
	}
        
    /**
     * Returns a new content map wrapper on each call, with create set to false and this bean as
     * parent.
     */
    public IAcceptorDirectContentMapType getDirectContentMap() throws MgmtException {
        return new AcceptorProtocolBean.AcceptorDirectContentMapType(this, "DIRECT_CONTENT_MAP", false);
    }
    
    public IMgmtAttributeMetaData getDirectContentMapMetaData() throws MgmtException {
		return getAttributeMetaData("DIRECT_CONTENT_MAP");
	}
        
    public String getDirectFactory() throws MgmtException {
		return getStringAttribute("DIRECT_FACTORY");
	}

	public IMgmtAttributeMetaData getDirectFactoryMetaData() throws MgmtException {
		return getAttributeMetaData("DIRECT_FACTORY");
	}
        
    /**
     * Same pattern as getDirectContentMap, with the concrete URL map type and the "DIRECT_URL_MAP"
     * path item.
     */
    public IHttpDirectURLMapType getDirectUrlMap() throws MgmtException {
        return new AcceptorProtocolBean.HttpDirectURLMapType(this, "DIRECT_URL_MAP", false);
    }
    
    public IMgmtAttributeMetaData getDirectUrlMapMetaData() throws MgmtException {
		return getAttributeMetaData("DIRECT_URL_MAP");
	}
        

    /**
     * Map node whose values are typed content map items. Keys are chosen by the caller and passed
     * to MgmtMapBase.
     */
    public static class AbstractAcceptorDirectContentMapType extends MgmtMapBase implements IAbstractAcceptorProtocolBean.IAbstractAcceptorDirectContentMapType {
        
        public AbstractAcceptorDirectContentMapType(IMgmtBase parent, String pathItem, boolean create) throws MgmtException {
            super(parent, pathItem, create);
        }
        
        /**
         * Builds a wrapper for key with create set to false and does no lookup of its own, so the
         * case of an absent key is left to MgmtSubBeanBase.
         */
        public IAcceptorProtocolBean.IAcceptorDirectContentMapItemType getItem(String key) throws MgmtException {
            return new AcceptorProtocolBean.AcceptorDirectContentMapItemType(this, key, false);
        }
        
        /**
         * Unlike getItem, this uses the fixed path item "item" with create set to true. The key an
         * entry is stored under is given later through addItem.
         */
        public IAcceptorDirectContentMapItemType createItem() throws MgmtException {
            return new AcceptorProtocolBean.AcceptorDirectContentMapItemType(this, "item", true);
        }
        
        /**
         * Delegates to MgmtMapBase.add; the signature limits values to content map items.
         */
        public void addItem(String key, IAcceptorProtocolBean.IAcceptorDirectContentMapItemType value) throws MgmtException {
            super.add(key, value);
        }
        
        public void deleteItem(String key) throws MgmtException {
            super.delete(key);
        }
        
        /**
         * Metadata is read under the shared name "item", so it describes entries in general rather
         * than the entry for one key.
         */
        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException {
            return getAttributeMetaData("item");
        }
        
    }
    

    /**
     * URL map whose values are any IMgmtBeanBase; it has no createItem, so callers supply values
     * they have built themselves.
     */
    public static class AbstractHttpDirectURLMapType extends MgmtMapBase implements IAbstractAcceptorProtocolBean.IAbstractHttpDirectURLMapType {
        
        public AbstractHttpDirectURLMapType(IMgmtBase parent, String pathItem, boolean create) throws MgmtException {
            super(parent, pathItem, create);
        }
        
        /**
         * Casts whatever getAttribute returns for key. A value that is not an IMgmtBeanBase raises
         * ClassCastException, and null passes through the cast as null.
         */
        public IMgmtBeanBase getItem(String key) throws MgmtException {
            return (IMgmtBeanBase)super.getAttribute(key);
        }
        
        public void addItem(String key, IMgmtBeanBase value) throws MgmtException {
            super.add(key, value);
        }
        
        public void deleteItem(String key) throws MgmtException {
            super.delete(key);
        }
        
        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException {
            return getAttributeMetaData("item");
        }
        
    }
    


    /**
     * One content map entry, holding the two string attributes JMS_TYPE and HTTP_TYPE, each with a
     * getter, setter and metadata accessor, relative to the entry's path item.
     */
    public static class AbstractAcceptorDirectContentMapItemType extends MgmtSubBeanBase implements IAbstractAcceptorProtocolBean.IAbstractAcceptorDirectContentMapItemType {
        
        public AbstractAcceptorDirectContentMapItemType(IMgmtBase parent, String pathItem, boolean create) throws MgmtException {
            super(parent, pathItem, create);
        }

        public String getJmsType() throws MgmtException {
		return getStringAttribute("JMS_TYPE");
	}

	public void setJmsType(String jmsType) throws MgmtException {
		setStringAttribute("JMS_TYPE", jmsType);
	}

	public IMgmtAttributeMetaData getJmsTypeMetaData() throws MgmtException {
		return getAttributeMetaData("JMS_TYPE");
	}
        
        public String getHttpType() throws MgmtException {
		return getStringAttribute("HTTP_TYPE");
	}

	public void setHttpType(String httpType) throws MgmtException {
		setStringAttribute("HTTP_TYPE", httpType);
	}

	public IMgmtAttributeMetaData getHttpTypeMetaData() throws MgmtException {
		return getAttributeMetaData("HTTP_TYPE");
	}
        
    }
    

}
