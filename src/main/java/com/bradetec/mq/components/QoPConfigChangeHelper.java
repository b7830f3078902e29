/*
 * Registers quality-of-protection settings for newly added configuration elements. It reads
 * RESOURCE_NAME, RESOURCE_TYPE and QOP from the element, maps the QOP word to a level from 0 to 2,
 * and stores it through the security bean. It then binds handlers that follow the resource's later
 * removal and QOP changes. Only change type 0 leads to any work.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;

import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.util.EAssertFailure;
import progress.message.util.QueueUtil;
import progress.message.zclient.QOP;

public class QoPConfigChangeHelper
{
	public static void handleConfigurationChange( IComponentContext context,
												  IElementChange    elementChange,
                                                  String            configID,
                                                  ConfigurationChangeBindHelper bindHelper )
	{
		// get the type of this configuration change: 0 is new, 3 is delete
		if( elementChange.getChangeType() == 0 )
		{
			handleNewQoP(context, elementChange, bindHelper);
		}
		else if( elementChange.getChangeType() == 3 )
		{
		}
	}
	
	public static void handleNewQoP(IComponentContext context, IElementChange elementChange, ConfigurationChangeBindHelper bindHelper)
	{
		IElement            newElement = (IElement)elementChange.getElement();
		
		IAttributeSet das = newElement.getAttributes();
		
		if (das != null)
		{
			String resourceName = (String)das.getAttribute("RESOURCE_NAME");
			String resourceType = (String)das.getAttribute("RESOURCE_TYPE");
			// For queue resources, a name that already starts with "$Q." is rejected with
			// EAssertFailure; otherwise the name is converted by QueueUtil before it is used as
			// the key.
			if (resourceType.equalsIgnoreCase("queue")) 
			{
				if (resourceName.startsWith("$Q."))
				{
					throw new EAssertFailure("RESOURCE_NAME " + resourceName + " cannot have prefix "+"$Q.");
				}
				resourceName = QueueUtil.queueNameToSecSubject(resourceName);
			}
			
			String qopName = (String) das.getAttribute("QOP");
			
			// default QOP level: 0 none, 1 integrity, 2 privacy
			short qopType = 0;
			// The match ignores case, and any other word keeps level 0. For example, "Privacy"
			// gives 2 and "HIGH" gives 0.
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
			
			if (qopName != null && resourceName != null)
			{
				try
				{
					// The QOP is stored first. The two handlers are bound only if setQOP returns
					// normally; an IOException skips both bindings.
					AgentRegistrar.getAgentRegistrar().getSecurityBean().setQOP( resourceName, qop);
					bindHelper.bindRemoveQoPChangeHandler(resourceName, das);
					bindHelper.bindQoPTypeChangeHandler(resourceName, das);
				}
				catch (IOException ioe)
				{				
				}
			}
		}
	}
}
