/*
 * Follows changes to one resource's QOP attribute. It maps the new word to level 0, 1 or 2 the
 * same way the new-element helper does, and replaces the stored QOP by deleting the old entry and
 * then setting the new one.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;

import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.db.EDatabaseException;
import progress.message.zclient.QOP;

public class QoPTypeChangeHandler implements IAttributeChangeHandler
{
	/**
	 * Name of the resource whose QOP this handler replaces; it is fixed when the handler is
	 * constructed.
	 */
	private String m_resourceName = null;
	
	public QoPTypeChangeHandler(String resourceName)
	{
		m_resourceName = resourceName;
	}


	/* (non-Javadoc)
	 * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemDeleted()
	 */
	public void itemDeleted()
	{
	}

	public void itemModified(Object newValue)
	{
		// A null value leaves the stored QOP untouched.
		if (newValue == null)
		{
			return;
		}
		
		String qopName = (String) newValue;
		// 0 none, 1 integrity, 2 privacy
		int qopType = 0;
		// The match ignores case, and an unknown word falls back to 0, so "integrity" gives 1.
		if (qopName.equalsIgnoreCase("NONE")) {
			qopType = 0;
		}
		else if (qopName.equalsIgnoreCase("INTEGRITY")) {
			qopType = 1;
		}
		else if (qopName.equalsIgnoreCase("PRIVACY")) {
			qopType = 2;
		}
		
		QOP qop = new QOP(qopType);
		
		try
		{
			// Delete runs before set. If delQOP throws, setQOP is skipped and the resource keeps
			// whatever state the failed delete left.
			AgentRegistrar.getAgentRegistrar().getSecurityBean().delQOP(m_resourceName);
			AgentRegistrar.getAgentRegistrar().getSecurityBean().setQOP(m_resourceName, qop);
		}
		catch (EDatabaseException edbe)
		{
		}
		catch (IOException ioe)
		{
		}		
	}
}
