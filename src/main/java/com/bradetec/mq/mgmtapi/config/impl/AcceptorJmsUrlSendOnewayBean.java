/*
 * Configures a JMS URL one-way send endpoint of a direct acceptor. Its setUser turns on SSL
 * certificate authentication when the user is "AUTHENTICATED", and the nested authentication type
 * only forwards its constructor arguments.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorJmsUrlSendOnewayBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractAcceptorJmsUrlSendOnewayBean;

public class AcceptorJmsUrlSendOnewayBean extends AbstractAcceptorJmsUrlSendOnewayBean implements IAcceptorJmsUrlSendOnewayBean
{
	public AcceptorJmsUrlSendOnewayBean(MgmtBeanFactory factory) {		
		super(factory);
	}

    public void setUser(String value) 
    throws MgmtException 
    {
        // The superclass stores every value, including null, before the check. The null test
        // avoids calling equals on null, and any user other than exactly "AUTHENTICATED" leaves
        // the SSL certificate flag untouched.
        super.setUser(value);
        
        if( (null != value) && value.equals("AUTHENTICATED") )
            this.getAuthentication().setSslCertificate(true);
    }

    public static class AcceptorDirectAuthenticationType extends
    AbstractAcceptorJmsUrlSendOnewayBean.AbstractAcceptorDirectAuthenticationType implements
    IAcceptorJmsUrlSendOnewayBean.IAcceptorDirectAuthenticationType {

		public AcceptorDirectAuthenticationType(IMgmtBase parent, String name, boolean create)
		throws MgmtException {
			super(parent, name, create);
		}
    }
}
