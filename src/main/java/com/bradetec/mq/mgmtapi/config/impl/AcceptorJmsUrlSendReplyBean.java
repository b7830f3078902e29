/*
 * Configures a JMS URL send-with-reply endpoint of a direct acceptor. Assigning the user
 * "AUTHENTICATED" also enables SSL certificates on its authentication sub-bean, and the nested
 * authentication type simply forwards its constructor arguments.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorJmsUrlSendReplyBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractAcceptorJmsUrlSendReplyBean;

public class AcceptorJmsUrlSendReplyBean extends AbstractAcceptorJmsUrlSendReplyBean implements IAcceptorJmsUrlSendReplyBean
{
    public AcceptorJmsUrlSendReplyBean(MgmtBeanFactory factory) 
    {        
        super(factory);
    }    
    
    public void setUser(String value) throws MgmtException 
    {
        // Storing happens before the check, so the user value is kept whatever it is. Only an
        // exact "AUTHENTICATED" sets the SSL certificate flag, and other values, null among them,
        // leave the flag as it was.
        super.setUser(value);
        if( (null != value) && value.equals("AUTHENTICATED") )
            this.getAuthentication().setSslCertificate(true);
    }

    public static class AcceptorDirectAuthenticationType extends
    AbstractAcceptorJmsUrlSendReplyBean.AbstractAcceptorDirectAuthenticationType implements
    IAcceptorJmsUrlSendReplyBean.IAcceptorDirectAuthenticationType {

		public AcceptorDirectAuthenticationType(IMgmtBase parent, String name, boolean create)
		    throws MgmtException {
		    super(parent, name, create);
		}
	
    }
}
