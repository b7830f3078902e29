package progress.message.broker;

import progress.message.util.EAssertFailure;

/**
 * This class is called when any action regarding a ClientContext is taking place.<br>
 * It is used by PASS and senses when a client context is removed.<br>
 * Its purpose is to remove the external user from the list kept by the registrar.
 */
public final class ClientContextEventHandlerForPASS implements
        IClientContextEventHandler
{
  
    public String getEventHandlerId()
    {
        return "ID_PASS_CC_HANDLER";
    }
    
    public void onCreation(String uid)
    {
    }
    
    /**
     * Only removal has an effect: the user is dropped from the registrar's external user list. A
     * null uid throws EAssertFailure.
     */
    public void onRemoval(String uid)
    {
        if (uid == null)
        {
            throw new EAssertFailure("uid cannot be null.");
        }
        
        AgentRegistrar.getAgentRegistrar().removeExternalUserFromSecBean(uid);
    }

    /* Nothing to do for the user. */
    public void onDecrement(String uid)
    {
       
    }

    /**
     * {@inheritDoc}
     */
    public void onIncrement(String uid)
    {
    } 
    
    public void setEventHandlerId(String handlerId) {
        // The id is fixed and nothing is stored. Null is accepted and ignored, and any value other
        // than ID_PASS_CC_HANDLER throws.
        if (handlerId != null && !handlerId.equals("ID_PASS_CC_HANDLER")) {
	    throw new EAssertFailure("Wrong id being passed. The right id is ID_PASS_CC_HANDLER");
	}
    }


}
