package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IAcceptorUrlReceiveBean;
import com.bradetec.mq.mgmtapi.config.constants.IAcceptorUrlReceiveConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorUrlReceiveBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorUrlReceiveBean;

/**
 * Base class for mgmt bean implementation 
 */
public abstract class AbstractAcceptorUrlReceiveBean extends MgmtBeanBase
    implements  IAcceptorUrlReceiveConstants, IAcceptorUrlReceiveBean
{
    //
    // constructor methods
    //
    /**
     * Creates this bean.
     *
     * @param factory  The factory used to create this bean.
     */
    public AbstractAcceptorUrlReceiveBean( MgmtBeanFactory factory )
    {
        super( factory );
    }

    //
    // methods
    //

    /**
     * Identifies the user that will be used as a principal by the security service to grant access to receive operations.
     *
     * @return the value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public String getUser() throws MgmtException
    {
        // These plain getters have no default-taking overload, so a missing attribute raises an
        // exception instead of returning a fallback.
        return getStringAttribute( "USER" );
    }

    /**
     * Identifies the user that will be used as a principal by the security service to grant access to receive operations.
     *

     * @param attrValue  The value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public void setUser( String attrValue ) throws MgmtException
    {
        setStringAttribute( "USER", attrValue  );
    }


    public IMgmtAttributeMetaData getUserMetaData() throws MgmtException
    {
        return getAttributeMetaData("USER");
    }


    /**
     * Specifies if the AcceptorUrl bean is for an HTTP or HTTPS acceptor.
     *
     * @return the value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public String getType() throws MgmtException
    {
        // TYPE is read-only through this class; no setter is defined for it.
        return getStringAttribute( "TYPE" );
    }


    public IMgmtAttributeMetaData getTypeMetaData() throws MgmtException
    {
        return getAttributeMetaData("TYPE");
    }


    /**
     * The destinationType that this message will be sent to
     *
     * @return the value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public String getDestinationType() throws MgmtException
    {
        return getStringAttribute( "DESTINATION_TYPE" );
    }

    /**
     * Sets the destinationType that this message will be sent to
     *

     * @param attrValue  The value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public void setDestinationType( String attrValue ) throws MgmtException
    {
        setStringAttribute( "DESTINATION_TYPE", attrValue  );
    }


    public IMgmtAttributeMetaData getDestinationTypeMetaData() throws MgmtException
    {
        return getAttributeMetaData("DESTINATION_TYPE");
    }


    /**
     * The destinationName that this message will be sent to
     *
     * @return the value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public String getDestinationName() throws MgmtException
    {
        return getStringAttribute( "DESTINATION_NAME" );
    }

    /**
     * Sets the destinationName that this message will be sent to
     *

     * @param attrValue  The value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public void setDestinationName( String attrValue ) throws MgmtException
    {
        setStringAttribute( "DESTINATION_NAME", attrValue  );
    }


    public IMgmtAttributeMetaData getDestinationNameMetaData() throws MgmtException
    {
        return getAttributeMetaData("DESTINATION_NAME");
    }


    /**
     * Determines the authentication method that HTTP requests coming in on the selected acceptor must use to be authenticated.
     *
     * @return the value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public IAcceptorUrlReceiveBean.IAcceptorDirectAuthenticationType getAuthentication() throws MgmtException
    {
        // Builds a new wrapper on each call with newVal false, so it reads the existing
        // AUTHENTICATION attribute instead of creating one; no setter or create method is offered
        // for it.
        return new AcceptorUrlReceiveBean.AcceptorDirectAuthenticationType(this, "AUTHENTICATION", false);
    }


    public IMgmtAttributeMetaData getAuthenticationMetaData() throws MgmtException
    {
        return getAttributeMetaData("AUTHENTICATION");
    }


    /**
     * The URL string of the Acceptor to use.
     *
     * @return the value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public String getUrl() throws MgmtException
    {
        return getStringAttribute( "URL" );
    }

    /**
     * The URL string of the Acceptor to use.
     *

     * @param attrValue  The value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public void setUrl( String attrValue ) throws MgmtException
    {
        setStringAttribute( "URL", attrValue  );
    }


    public IMgmtAttributeMetaData getUrlMetaData() throws MgmtException
    {
        return getAttributeMetaData("URL");
    }


    /**
     * Amount of time that a request to an HTTP or HTTPs URL has to return before it times out.
     *
     * @return the value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public long getTimeout() throws MgmtException
    {
        // The Long is unboxed without a null check, so a null from the base class would throw
        // NullPointerException; the unit of the timeout is not fixed by this code.
        Long attrValue = getLongAttribute( "TIMEOUT" );
        return attrValue.longValue();
    }

    /**
     * Amount of time that a request to an HTTP or HTTPs URL has to return before it times out.
     *

     * @param attrValue  The value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public void setTimeout( long attrValue ) throws MgmtException
    {
        setLongAttribute( "TIMEOUT", attrValue  );
    }


    public IMgmtAttributeMetaData getTimeoutMetaData() throws MgmtException
    {
        return getAttributeMetaData("TIMEOUT");
    }


    /**
     * Typed view over the AUTHENTICATION sub-bean; each flag is stored under its own boolean
     * attribute, and nothing here stops several from being set at once.
     */
    public static class AbstractAcceptorDirectAuthenticationType extends MgmtSubBeanBase
        implements IAbstractAcceptorUrlReceiveBean.IAbstractAcceptorDirectAuthenticationType
    {
        public AbstractAcceptorDirectAuthenticationType( IMgmtBase parent, String attributeName, boolean newVal ) throws MgmtException
        {
            super( parent, attributeName, newVal );
        }

        /**
         * Authenticate direct receives against incoming user/password specified request header.
         *
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public boolean getHttpHeader() throws MgmtException
        {
            // Unboxed directly; relies on getBooleanAttribute never returning null for a present
            // attribute.
            Boolean attrValue = getBooleanAttribute( "HTTP_HEADER" );
            return attrValue.booleanValue();
        }

        /**
         * Authenticate direct receives against incoming user/password specified request header.
         *

         * @param attrValue  The value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public void setHttpHeader( boolean attrValue ) throws MgmtException
        {
            setBooleanAttribute( "HTTP_HEADER", attrValue  );
        }


        public IMgmtAttributeMetaData getHttpHeaderMetaData() throws MgmtException
        {
            return getAttributeMetaData("HTTP_HEADER");
        }


        /**
         * Authenticate direct receives against configmgr global users and passwords.
         *
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public boolean getConfigUser() throws MgmtException
        {
            Boolean attrValue = getBooleanAttribute( "CONFIG_USER" );
            return attrValue.booleanValue();
        }

        /**
         * Authenticate direct receives against configmgr global users and passwords.
         *

         * @param attrValue  The value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public void setConfigUser( boolean attrValue ) throws MgmtException
        {
            setBooleanAttribute( "CONFIG_USER", attrValue  );
        }


        public IMgmtAttributeMetaData getConfigUserMetaData() throws MgmtException
        {
            return getAttributeMetaData("CONFIG_USER");
        }


        /**
         * Authenticate direct receives against HTTP specified user/password.
         *
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public boolean getHttpBasic() throws MgmtException
        {
            Boolean attrValue = getBooleanAttribute( "HTTP_BASIC" );
            return attrValue.booleanValue();
        }

        /**
         * Authenticate direct receives against HTTP specified user/password.
         *

         * @param attrValue  The value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public void setHttpBasic( boolean attrValue ) throws MgmtException
        {
            setBooleanAttribute( "HTTP_BASIC", attrValue  );
        }


        public IMgmtAttributeMetaData getHttpBasicMetaData() throws MgmtException
        {
            return getAttributeMetaData("HTTP_BASIC");
        }


        /**
         * Require use of SSL certificate.
         *
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public boolean getSslCertificate() throws MgmtException
        {
            Boolean attrValue = getBooleanAttribute( "SSL_CERTIFICATE" );
            return attrValue.booleanValue();
        }

        /**
         * Require use of SSL certificate.
         *

         * @param attrValue  The value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public void setSslCertificate( boolean attrValue ) throws MgmtException
        {
            setBooleanAttribute( "SSL_CERTIFICATE", attrValue  );
        }


        public IMgmtAttributeMetaData getSslCertificateMetaData() throws MgmtException
        {
            return getAttributeMetaData("SSL_CERTIFICATE");
        }

    } //end class AbstractAcceptorDirectAuthenticationType

}
