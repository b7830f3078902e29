package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;

import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.zclient.ProgressPasswordUser;

public class UserConfigChangeHelper
{
	public UserConfigChangeHelper()
	{

	}

    /**
     * Dispatches on the change type: 0 is a new user, 1 an update and 2 a removal, while 3 is
     * ignored.
     */
    public static void handleConfigurationChange(IComponentContext context, IElementChange elementChange, String configID, Broker broker, ConfigurationChangeBindHelper bindHelper)
    {
    	// do not perform any operations if User configuration has changed but broker is not activated
    	int brokerState = broker.getState();
    	// Changes that arrive while the broker is in any state other than 3 are dropped, not
    	// queued for later.
    	if(brokerState != 3)
    		return;
    	
    	// is it newly deployed user
    	if(elementChange.getChangeType() == 0)
    	{
    		handleNewUser(context, elementChange, bindHelper);
    	}
    	else if(elementChange.getChangeType() == 1)
    	{
    		handleUserUpdate(context, elementChange, configID);
    	}
    	else if(elementChange.getChangeType() == 2)
    	{
    		handleUserRemoval(context, elementChange, configID);
    	}
    	else if (3 == elementChange.getChangeType())
    	{
    		// shouldn't get access here
    	}

    }

    public static void handleNewUser(IComponentContext context, IElementChange elementChange, ConfigurationChangeBindHelper bindHelper)
    {
    	IElement newElement = (IElement) elementChange.getElement();
		// get attributes
		IAttributeSet attributes = newElement.getAttributes();
		String  	userName = (String)attributes.getAttribute("USER_NAME");
		byte[]	    passwordHash =  (byte[])attributes.getAttribute("PASSWORD");

		// A user is registered only when both name and password hash are present.
		if (userName != null && passwordHash != null)
		{
			// '.' in user names is stored as '$'
			userName = userName.replace('.','$');

			ProgressPasswordUser user = new ProgressPasswordUser(userName, passwordHash);

			// add to SonicMQ security manager
			try
			{
	    	    // The handlers are bound only after setUser succeeds. If it throws, the user is
	    	    // neither registered nor bound.
	    	    AgentRegistrar.getAgentRegistrar().getSecurityBean().setUser(user);

				// bind to password change handler
				bindHelper.bindUserPasswordChangeHandler(user, attributes);

				// bind to removed user handler
				bindHelper.bindRemoveUserChangeHandler(userName, attributes);
			}
			catch (IOException ioe)
			{
			}
		}
    }

    /**
     * Updates are applied by the UserPasswordChangeHandler bound when the user was created.
     */
    public static void handleUserUpdate(IComponentContext context, IElementChange elementChange, String configID)
    {
    	// NOTE: this change will be handled through UserPasswordChangeHandler

    }

   public static void handleUserRemoval(IComponentContext context, IElementChange elementChange, String configID)
    {
    	IElement removedElement = (IElement) elementChange.getElement();
		// get attributes
		IAttributeSet attributes = removedElement.getAttributes();
		String  	userName = (String)attributes.getAttribute("USER_NAME");

		// look up the user configuration by its ID
		IElement userElement = context.getConfiguration(configID, false);
		if (userElement != null)
		{
			attributes = userElement.getAttributes();
			if (attributes != null)
			{
				userName = (String)attributes.getAttribute("USER_NAME");
				if (userName != null)
				{
					// This uses the same mapping as handleNewUser, so delUser gets the stored
					// name, e.g. "a.b" becomes "a$b".
					userName = userName.replace('.', '$');
					try
					{
						AgentRegistrar.getAgentRegistrar().getSecurityBean().delUser(userName);
					}
					catch (IOException ioe)
					{
						System.err.println("Unable to delete user " + userName + " from the security manager");
						ioe.printStackTrace();
					}
				}
			}

		}
    }

}
