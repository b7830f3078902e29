/*
 * Configures a JMS URL receive endpoint of a direct acceptor. Setting the user to "AUTHENTICATED"
 * also switches the authentication sub-bean to use SSL certificates, and the nested authentication
 * type only passes its constructor arguments up.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorJmsUrlReceiveBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractAcceptorJmsUrlReceiveBean;

public class AcceptorJmsUrlReceiveBean extends AbstractAcceptorJmsUrlReceiveBean implements IAcceptorJmsUrlReceiveBean
{
	public AcceptorJmsUrlReceiveBean(MgmtBeanFactory factory) 
	{	
		super(factory);
	}
    
    public void setUser(String value) throws MgmtException 
    {
        // The value is stored first, so null and any other value are still saved. Only the exact,
        // case-sensitive "AUTHENTICATED" turns SSL certificates on, and nothing here turns them
        // off again when the user changes later.
        super.setUser( value );
        if( (null != value) && value.equals("AUTHENTICATED"))
            this.getAuthentication().setSslCertificate(true);
    }

    public static class AcceptorDirectAuthenticationType extends
    AbstractAcceptorJmsUrlReceiveBean.AbstractAcceptorDirectAuthenticationType implements
    IAcceptorJmsUrlReceiveBean.IAcceptorDirectAuthenticationType {

		public AcceptorDirectAuthenticationType(IMgmtBase parent, String name, boolean create)
		    throws MgmtException {
		    super(parent, name, create);
		}
    }
}
