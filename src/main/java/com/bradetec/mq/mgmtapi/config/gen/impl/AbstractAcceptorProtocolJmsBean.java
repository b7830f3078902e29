/*
 * Typed view over a JMS acceptor protocol node, built the same way as the generic protocol bean
 * but using AcceptorProtocolJmsBean's concrete nested types. DIRECT_NAME, DIRECT_TYPE and
 * DIRECT_FACTORY are strings passed to the MgmtBeanBase helpers under fixed keys.
 * DIRECT_CONTENT_MAP and DIRECT_URL_MAP are exposed as MgmtMapBase subclasses created on demand
 * with this bean as parent. Content map entries are sub-beans holding JMS_TYPE and HTTP_TYPE,
 * while URL map entries are untyped IMgmtBeanBase values.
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
import com.bradetec.mq.mgmtapi.config.IAcceptorProtocolJmsBean;
import com.bradetec.mq.mgmtapi.config.constants.IAcceptorProtocolJmsConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorProtocolJmsBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorProtocolJmsBean;

public abstract class AbstractAcceptorProtocolJmsBean extends MgmtBeanBase implements IAcceptorProtocolJmsConstants, IAcceptorProtocolJmsBean {

    /**
     * Passes the factory to MgmtBeanBase without keeping any state of its own.
     */
    public AbstractAcceptorProtocolJmsBean(MgmtBeanFactory factory) {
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
     * Only DIRECT_NAME has a setter here; DIRECT_TYPE and DIRECT_FACTORY are read and described
     * only.
     */
    public String getDirectType() throws MgmtException {
		return getStringAttribute("DIRECT_TYPE");
	}

	public IMgmtAttributeMetaData getDirectTypeMetaData() throws MgmtException {
		return getAttributeMetaData("DIRECT_TYPE");
	}
        
    /**
     * Makes a new map wrapper on each call from this bean, the "DIRECT_CONTENT_MAP" path item and
     * create set to false.
     */
    public IAcceptorDirectContentMapType getDirectContentMap() throws MgmtException {
        return new AcceptorProtocolJmsBean.AcceptorDirectContentMapType(this, "DIRECT_CONTENT_MAP", false);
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
     * Built like getDirectContentMap, with the URL map type and the "DIRECT_URL_MAP" path item.
     */
    public IHttpDirectURLMapType getDirectUrlMap() throws MgmtException {
        return new AcceptorProtocolJmsBean.HttpDirectURLMapType(this, "DIRECT_URL_MAP", false);
    }
    
    public IMgmtAttributeMetaData getDirectUrlMapMetaData() throws MgmtException {
		return getAttributeMetaData("DIRECT_URL_MAP");
	}
        

    /**
     * Content map whose values are AcceptorProtocolJmsBean content map item sub-beans stored under
     * caller keys.
     */
    public static class AbstractAcceptorDirectContentMapType extends MgmtMapBase implements IAbstractAcceptorProtocolJmsBean.IAbstractAcceptorDirectContentMapType {
        
        public AbstractAcceptorDirectContentMapType(IMgmtBase parent, String pathItem, boolean create) throws MgmtException {
            super(parent, pathItem, create);
        }
        
        /**
         * Wraps key as an item with create set to false. No existence check happens here, so a
         * missing key is handled by MgmtSubBeanBase.
         */
        public IAcceptorProtocolJmsBean.IAcceptorDirectContentMapItemType getItem(String key) throws MgmtException {
            return new AcceptorProtocolJmsBean.AcceptorDirectContentMapItemType(this, key, false);
        }
        
        /**
         * Creates an item under the fixed path item "item" with create set to true, so it is not
         * tied to any key until addItem stores it.
         */
        public IAcceptorDirectContentMapItemType createItem() throws MgmtException {
            return new AcceptorProtocolJmsBean.AcceptorDirectContentMapItemType(this, "item", true);
        }
        
        /**
         * Passes key and value to MgmtMapBase.add; the parameter type admits only content map
         * items.
         */
        public void addItem(String key, IAcceptorProtocolJmsBean.IAcceptorDirectContentMapItemType value) throws MgmtException {
            super.add(key, value);
        }
        
        public void deleteItem(String key) throws MgmtException {
            super.delete(key);
        }
        
        /**
         * The metadata name is always "item", so the result covers all entries rather than a
         * particular key.
         */
        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException {
            return getAttributeMetaData("item");
        }
        
    }
    

    /**
     * URL map storing any IMgmtBeanBase, with no factory method for new entries.
     */
    public static class AbstractHttpDirectURLMapType extends MgmtMapBase implements IAbstractAcceptorProtocolJmsBean.IAbstractHttpDirectURLMapType {
        
        public AbstractHttpDirectURLMapType(IMgmtBase parent, String pathItem, boolean create) throws MgmtException {
            super(parent, pathItem, create);
        }
        
        /**
         * The cast raises ClassCastException when the stored value for key is not an
         * IMgmtBeanBase; a null result stays null.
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
     * Entry of the content map with string attributes JMS_TYPE and HTTP_TYPE, each read, written
     * and described through the MgmtSubBeanBase helpers.
     */
    public static class AbstractAcceptorDirectContentMapItemType extends MgmtSubBeanBase implements IAbstractAcceptorProtocolJmsBean.IAbstractAcceptorDirectContentMapItemType {
        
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
