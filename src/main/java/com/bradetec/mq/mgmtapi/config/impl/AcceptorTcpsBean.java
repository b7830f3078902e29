/*
 * Management bean for a TCPS acceptor. Before it saves, it asks the owning AcceptorsBean to check
 * that its host and port do not clash with a sibling acceptor. The nested SSL and JSSE parameter
 * types only forward their constructor arguments.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorTcpsBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractAcceptorTcpsBean;
import com.bradetec.mx.config.IConfigServer;

/**
 * This class implements the MQ_ACCEPTOR_TCPS management bean.
 */
public class AcceptorTcpsBean extends AbstractAcceptorTcpsBean implements IAcceptorTcpsBean
{
	/**
	 * AcceptorsBean sets this when it creates the bean; otherwise it stays null, and then saveBean
	 * skips the URL clash check.
	 */
	private AcceptorsBean m_parentBean = null;
	
	public AcceptorTcpsBean(MgmtBeanFactory mgmtBeanFactory)
	{
		super(mgmtBeanFactory);
	}
	
	void setParent(AcceptorsBean parentBean)
	{
		m_parentBean = parentBean;
	}
	
	public static class SslParametersType extends AbstractSslParametersType implements IAcceptorTcpsBean.ISslParametersType
	{
        public SslParametersType ( IMgmtBase parent, String name, boolean isNew ) throws MgmtException
        {
            super ( parent, name, isNew );
        }
	}
	
    /**
     * Validation runs before the superclass save, so a clashing URL throws MgmtException and the
     * save never happens.
     */
    protected void saveBean(IConfigServer cs) throws Exception
    {
		/*
		 * Validate the acceptor url
		 */
		if(m_parentBean != null)
			m_parentBean.validateAcceptorBean(this);
    	
    	super.saveBean();
    }
	
	public static class JsseParametersType extends AbstractJsseParametersType implements IAcceptorTcpsBean.IJsseParametersType
	{
        public JsseParametersType ( IMgmtBase parent, String name, boolean isNew ) throws MgmtException
        {
            super ( parent, name, isNew );
        }
	}
}
