/*
 * Maps a request-reply acceptor's configuration onto typed accessors. Each accessor hands a fixed
 * key to the string, boolean or long helpers inherited from MgmtBeanBase, or asks for that key's
 * metadata. The nested AbstractAcceptorDirectAuthenticationType covers four boolean flags under a
 * path item through MgmtSubBeanBase. getAuthentication ties the two together by creating that
 * sub-bean with this bean as parent. No field holds attribute values, so each call reaches the
 * store through the inherited helpers.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IAcceptorJmsUrlSendReplyBean;
import com.bradetec.mq.mgmtapi.config.constants.IAcceptorJmsUrlSendReplyConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorJmsUrlSendReplyBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorJmsUrlSendReplyBean;

public abstract class AbstractAcceptorJmsUrlSendReplyBean extends MgmtBeanBase implements IAcceptorJmsUrlSendReplyConstants, IAcceptorJmsUrlSendReplyBean {

    /**
     * The factory is handed to MgmtBeanBase; nothing else is kept here.
     */
    public AbstractAcceptorJmsUrlSendReplyBean(MgmtBeanFactory factory) {
        super(factory);
    }
        
    public String getUser() throws MgmtException {
		return getStringAttribute("USER");
	}

    /**
     * Catches AttributeNotFoundException alone and returns defaultValue, which may be null. Other
     * MgmtException failures are not caught, and the no-argument version throws when USER is
     * missing.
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
     * TYPE can be read and described but has no setter in this class.
     */
    public String getType() throws MgmtException {
		return getStringAttribute("TYPE");
	}

	public IMgmtAttributeMetaData getTypeMetaData() throws MgmtException {
		return getAttributeMetaData("TYPE");
	}
        
    /**
     * Creates a fresh wrapper per call from this bean, the path item "AUTHENTICATION" and create
     * set to false, so callers do not get back the same instance twice.
     */
    public IAcceptorDirectAuthenticationType getAuthentication() throws MgmtException {
        return new AcceptorJmsUrlSendReplyBean.AcceptorDirectAuthenticationType(this, "AUTHENTICATION", false);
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
     * USER and URL go through the string helpers and DUPLICATE_DETECT through the boolean ones; an
     * accessor must use the helper that matches its value type.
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
     * TIMEOUT is the one key in this class read and written with the long helpers; the class sets
     * no unit and no range for it.
     */
    public long getTimeout() throws MgmtException {
		return getLongAttribute("TIMEOUT");
	}

	public void setTimeout(long timeout) throws MgmtException {
		setLongAttribute("TIMEOUT", timeout);
	}

	public IMgmtAttributeMetaData getTimeoutMetaData() throws MgmtException {
		return getAttributeMetaData("TIMEOUT");
	}
        

    /**
     * Sub-bean for the authentication node. Each accessor passes HTTP_HEADER, CONFIG_USER,
     * HTTP_BASIC or SSL_CERTIFICATE to the boolean helpers, resolved against the path item given
     * to the constructor.
     */
    public static class AbstractAcceptorDirectAuthenticationType extends MgmtSubBeanBase implements IAbstractAcceptorJmsUrlSendReplyBean.IAbstractAcceptorDirectAuthenticationType {
        
        /**
         * parent, pathItem and create go unchanged to MgmtSubBeanBase; the outer getAuthentication
         * passes false for create.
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
