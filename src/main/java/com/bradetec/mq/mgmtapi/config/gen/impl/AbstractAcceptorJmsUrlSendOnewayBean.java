/*
 * Exposes one acceptor configuration node through typed accessors. Each accessor forwards a fixed
 * attribute key such as "USER", "URL" or "DUPLICATE_DETECT" to the string, boolean and metadata
 * helpers inherited from MgmtBeanBase. The nested AbstractAcceptorDirectAuthenticationType does
 * the same for four boolean flags, built on MgmtSubBeanBase from a parent bean and a path item.
 * getAuthentication joins the two by wrapping this bean in a new sub-bean under "AUTHENTICATION".
 * No field holds attribute values, so every read and write goes through the inherited helpers.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IAcceptorJmsUrlSendOnewayBean;
import com.bradetec.mq.mgmtapi.config.constants.IAcceptorJmsUrlSendOnewayConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorJmsUrlSendOnewayBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorJmsUrlSendOnewayBean;

public abstract class AbstractAcceptorJmsUrlSendOnewayBean extends MgmtBeanBase implements IAcceptorJmsUrlSendOnewayConstants, IAcceptorJmsUrlSendOnewayBean {

    /**
     * The factory goes straight to MgmtBeanBase; this class declares no fields of its own.
     */
    public AbstractAcceptorJmsUrlSendOnewayBean(MgmtBeanFactory factory) {
        super(factory);
    }
        
    public String getUser() throws MgmtException {
		return getStringAttribute("USER");
	}

    /**
     * Only AttributeNotFoundException becomes defaultValue, and a null defaultValue is returned as
     * given. Any other MgmtException still propagates, and the no-argument overload throws in the
     * missing case.
     */
    public String getUser(String defaultValue) throws MgmtException {

		try {
			return getStringAttribute("USER");
		} catch (AttributeNotFoundException e) {
			return defaultValue;
		}
	}

	public void setUser(String user) throws MgmtException {
		setStringAttribute("USER", user);
	}

	public IMgmtAttributeMetaData getUserMetaData() throws MgmtException {
		return getAttributeMetaData("USER");
	}
        
    /**
     * TYPE has a getter and a metadata accessor but no setter, so this class offers no way to
     * change it.
     */
    public String getType() throws MgmtException {
		return getStringAttribute("TYPE");
	}

	public IMgmtAttributeMetaData getTypeMetaData() throws MgmtException {
		return getAttributeMetaData("TYPE");
	}
        
    /**
     * Builds a new wrapper on every call, with this bean as parent, "AUTHENTICATION" as the path
     * item and create set to false, so two calls return distinct objects.
     */
    public IAcceptorDirectAuthenticationType getAuthentication() throws MgmtException {
        return new AcceptorJmsUrlSendOnewayBean.AcceptorDirectAuthenticationType(this, "AUTHENTICATION", false);
    }
    
    public IMgmtAttributeMetaData getAuthenticationMetaData() throws MgmtException {
		return getAttributeMetaData("AUTHENTICATION");
	}
        
    public String getUrl() throws MgmtException {
		return getStringAttribute("URL");
	}

	public void setUrl(String url) throws MgmtException {
		setStringAttribute("URL", url);
	}

	public IMgmtAttributeMetaData getUrlMetaData() throws MgmtException {
		return getAttributeMetaData("URL");
	}
        
    /**
     * DUPLICATE_DETECT goes through the boolean helpers, while USER and URL use the string ones; a
     * new key must use the helper that matches its value type.
     */
    public boolean getDuplicateDetect() throws MgmtException {
		return getBooleanAttribute("DUPLICATE_DETECT");
	}

	public void setDuplicateDetect(boolean duplicateDetect) throws MgmtException {
		setBooleanAttribute("DUPLICATE_DETECT", duplicateDetect);
	}

	public IMgmtAttributeMetaData getDuplicateDetectMetaData() throws MgmtException {
		return getAttributeMetaData("DUPLICATE_DETECT");
	}
        

    /**
     * Sub-bean for the authentication node. Its getters, setters and metadata calls pass
     * HTTP_HEADER, CONFIG_USER, HTTP_BASIC or SSL_CERTIFICATE to the boolean helpers, relative to
     * the path item given at construction.
     */
    public static class AbstractAcceptorDirectAuthenticationType extends MgmtSubBeanBase implements IAbstractAcceptorJmsUrlSendOnewayBean.IAbstractAcceptorDirectAuthenticationType {
        
        /**
         * The create flag reaches MgmtSubBeanBase unchanged; the outer getAuthentication always
         * passes false.
         */
        public AbstractAcceptorDirectAuthenticationType(IMgmtBase parent, String pathItem, boolean create) throws MgmtException {
            super(parent, pathItem, create);
        }

        public boolean getHttpHeader() throws MgmtException {
		return getBooleanAttribute("HTTP_HEADER");
	}

	public void setHttpHeader(boolean httpHeader) throws MgmtException {
		setBooleanAttribute("HTTP_HEADER", httpHeader);
	}

	public IMgmtAttributeMetaData getHttpHeaderMetaData() throws MgmtException {
		return getAttributeMetaData("HTTP_HEADER");
	}
        
        public boolean getConfigUser() throws MgmtException {
		return getBooleanAttribute("CONFIG_USER");
	}

	public void setConfigUser(boolean configUser) throws MgmtException {
		setBooleanAttribute("CONFIG_USER", configUser);
	}

	public IMgmtAttributeMetaData getConfigUserMetaData() throws MgmtException {
		return getAttributeMetaData("CONFIG_USER");
	}
        
        public boolean getHttpBasic() throws MgmtException {
		return getBooleanAttribute("HTTP_BASIC");
	}

	public void setHttpBasic(boolean httpBasic) throws MgmtException {
		setBooleanAttribute("HTTP_BASIC", httpBasic);
	}

	public IMgmtAttributeMetaData getHttpBasicMetaData() throws MgmtException {
		return getAttributeMetaData("HTTP_BASIC");
	}
        
        public boolean getSslCertificate() throws MgmtException {
		return getBooleanAttribute("SSL_CERTIFICATE");
	}

	public void setSslCertificate(boolean sslCertificate) throws MgmtException {
		setBooleanAttribute("SSL_CERTIFICATE", sslCertificate);
	}

	public IMgmtAttributeMetaData getSslCertificateMetaData() throws MgmtException {
		return getAttributeMetaData("SSL_CERTIFICATE");
	}
        
    }
    

}
