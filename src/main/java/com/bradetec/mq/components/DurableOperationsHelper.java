/*
 * Bridges management calls for durable subscriptions to the broker's durable manager, which is
 * reached through the agent registrar. A caller first builds a browse token or a message header
 * token from a user, client ID and subscription name, which are folded into one numeric client ID.
 * Later browse, trim, get, search, remove and close calls read that client ID, and for browsing
 * the tracking value, back out of the token. init must run before any other method, because every
 * public operation reaches s_component and getMessage reads s_mp. Broker-side durable errors are
 * rethrown as MFDurableOperationException with the same error code, and most other failures as
 * MFException with the original linked.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mq.common.runtime.IBrowseToken;
import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.common.runtime.IMessage;
import com.bradetec.mq.common.runtime.IMessageHeader;
import com.bradetec.mq.common.runtime.IMessageHeaderToken;
import com.bradetec.mq.common.runtime.MFDurableOperationException;
import com.bradetec.mq.common.runtime.impl.RuntimeDataFactory;
import com.bradetec.security.pcs.AbstractCipherSuite;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.durable.EDurableOperationException;
import progress.message.broker.durable.IDurableHeaderInfo;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramFactory;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.SessionConfig;

/**
 * Holds only static state, which init sets and the operations read.
 */
class DurableOperationsHelper
{
    private static IComponentContext s_mfContext = null;
    private static BrokerComponent s_component = null;
    /**
     * Stays null unless QOP security is enabled and the cipher suite returns an instance;
     * getMessage decrypts secure messages only when it is set.
     */
    private static IMessageProtection s_mp = null;

    /**
     * Captures the broker component and context; if creating the message protection instance
     * fails, the exception is logged, s_mp keeps its previous value and init still completes.
     */
    static synchronized void init (IComponentContext mfContext)
    {
        s_component = BrokerComponent.getBrokerComponent();
        s_mfContext = mfContext;

        if (Config.ENABLE_QOPSECURITY)
        {
            try 
            {
                s_mp = AbstractCipherSuite.getNewMessageProtectionInstance();
            }
            catch (Exception ex)
            {
                s_mfContext.logMessage(prAccessor.getString("TRACE_FOLLOWS"),ex,1);
            }
        }
    }

    // IBrowseToken methods
    public static IBrowseToken createDurableBrowseTokenFromDSD (IDurableSubscriptionData dsd, 
                                                                Boolean isLocal) throws MFException
    {
        // validate component state
        s_component.validateState ((short) 3);
        s_component.validateBrokerActive();

        if (dsd == null)
        {
            throw new IllegalArgumentException ("Invalid IDurableSubscriptionData");
        }

        if (isLocal == null)
        {
            throw new IllegalArgumentException ("Invalid Boolean");
        }

        // Delegates to createDurableBrowseToken, so the component checks run a second time and a
        // null user or client ID from the DSD becomes an empty string there.
        return createDurableBrowseToken (dsd.getUser(), dsd.getClientID(), dsd.getSubscriptionName(),
                                        new Boolean (dsd.isConnectionConsumer()), isLocal);
    }

    /**
     * Reserves a browser on the durable manager for the subscription and wraps the value returned
     * by reserveBrowser together with the client ID; closeBrowser releases the reservation using
     * the same token.
     */
    public static IBrowseToken createDurableBrowseToken (String userId, String jmsClientId, 
                                                         String uniqueName, Boolean isConnectionConsumer,
                                                         Boolean local)
                                                       throws MFException
    {
        // validate component state
        s_component.validateState ((short) 3);
        s_component.validateBrokerActive();

        // A missing user or client ID becomes an empty string so it still takes part in the client
        // ID; only the subscription name and the two flags are required.
        if (userId == null)
        {
            userId = "";
        }

        if (jmsClientId == null)
        {
            jmsClientId = "";
        }

        if (uniqueName == null)
        {
            throw new IllegalArgumentException ("Invalid name");
        }

        if (isConnectionConsumer == null)
        {
            throw new IllegalArgumentException ("Invalid isConnectionConsumer parameter");
        }

        if (local == null)
        {
            throw new IllegalArgumentException ("Invalid isLocal parameter");
        }

	// The subscription identity is folded into one app ID and then, with the user, into a numeric
	// client ID; createDurableMessageHeaderToken derives its client ID by the same two calls.
	String appId = SessionConfig.createDurableAppid(jmsClientId, uniqueName, isConnectionConsumer);
	long clientId = AddrUtil.stringToClientId(userId, appId);
        IBrowseToken result = null;

        try
        {
            result = 
                    RuntimeDataFactory.createBrowseToken (clientId,
                                                          AgentRegistrar.getAgentRegistrar().getDurableManager().reserveBrowser (clientId, local));
        }
        catch (EDurableOperationException e)
        {
            // convert to MF exceptions
            throw new MFDurableOperationException (e.getErrorCode());
        }
        catch (Exception e)
        {
            // Any other failure keeps its message and is linked as the cause.
            MFException mfe = new MFException (e.getMessage());
            mfe.setLinkedException (e);
            throw mfe;
        }

        return result;
    }

    /**
     * Browses up to maxMessages headers for the token's subscription and converts each durable
     * header into an IMessageHeader, keeping the order of the returned collection.
     */
    public static ArrayList getBrowseMessages (IBrowseToken ibt, 
                                               Integer maxMessages)
                                            throws MFException
    {
        // validate component state
        s_component.validateState ((short) 3);
        s_component.validateBrokerActive();


        if (ibt == null)
        {
            throw new IllegalArgumentException ("Invalid IBrowseToken");
        }

        // maxMessages must be at least 1; zero or a negative count is rejected before the broker
        // is asked.
        if ((maxMessages == null) || (maxMessages.intValue() < 1))
        {
            throw new IllegalArgumentException ("Invalid Integer");
        }

        Collection messages = null;

        try
        {
            IBrowseToken bt = ibt;
            long clientId = RuntimeDataFactory.getBrowseTokenClientId (bt);
            String tracking = RuntimeDataFactory.getBrowseTokenTracking (bt);
            messages = AgentRegistrar.getAgentRegistrar().getDurableManager().browse (clientId, tracking, maxMessages.intValue());
        }
        catch (EDurableOperationException e)
        {
            // convert to MF exceptions
            throw new MFDurableOperationException (e.getErrorCode());
        }
        catch (Exception e)
        {
            MFException mfe = new MFException (e.getMessage());
            mfe.setLinkedException (e);
            throw mfe;
        }

        // now convert them to the list format
        ArrayList result = null;
        Iterator iter = null;

        // A null collection from browse is passed on as a null result, while an empty one gives an
        // empty list.
        if (messages != null)
        {
            iter = messages.iterator();
            result = new ArrayList();
            while (iter.hasNext())
            {
                // Each element must be an IDurableHeaderInfo; this loop is outside the try block,
                // so a failed cast reaches the caller as ClassCastException.
                result.add (RuntimeDataFactory.createMessageHeaderFromDurableHeader((IDurableHeaderInfo) iter.next()));
            }
        }

        return result;
    }

    /**
     * Asks the durable manager to trim the subscription's messages using dateTime; only the client
     * ID is read from the token, not its tracking value.
     */
    public static void trimMessages (IBrowseToken ibt, 
                                               Long dateTime)
                                            throws MFException
    {
        // validate component state
        s_component.validateState ((short) 3);
        s_component.validateBrokerActive();

        if (ibt == null)
        {
            throw new IllegalArgumentException ("Invalid IBrowseToken");
        }

        // Values below -1 are rejected, so -1 and anything larger pass; dateTime is unboxed here,
        // so a null argument throws NullPointerException rather than IllegalArgumentException.
        if (dateTime < -1)
        {
            throw new IllegalArgumentException ("Invalid Integer");
        }

        try 
        {
            IBrowseToken bt = ibt;
            long clientId = RuntimeDataFactory.getBrowseTokenClientId (bt);
            AgentRegistrar.getAgentRegistrar().getDurableManager().trimMessages (clientId, dateTime.longValue());
        }
        catch (EDurableOperationException e)
        {
            // convert to MF exceptions
            throw new MFDurableOperationException (e.getErrorCode());
        }
        catch (Exception e)
        {
            MFException mfe = new MFException (e.getMessage());
            mfe.setLinkedException (e);
            throw mfe;
        }
    }

    public static void setBrowseInactiveTimeout (IBrowseToken bt, Integer timeout)
                                                throws MFException
    {
        // validate component state
        s_component.validateState ((short) 3);
        s_component.validateBrokerActive();

        if (bt == null)
        {
            throw new IllegalArgumentException ("Invalid IBrowseToken");
        }

        // A timeout of zero is accepted; a null or negative one is rejected.
        if ((timeout == null) || (timeout.intValue() < 0))
        {
            throw new IllegalArgumentException ("Invalid Integer");
        }

        try 
        {
            String tracking = RuntimeDataFactory.getBrowseTokenTracking(bt);
            long clientId = RuntimeDataFactory.getBrowseTokenClientId(bt);
            // The timeout is multiplied by 1000 before it reaches the durable manager, so 30
            // becomes 30000. Only EDurableOperationException is converted here; other exceptions
            // propagate as thrown.
            AgentRegistrar.getAgentRegistrar().getDurableManager().setBrowserInactivityTimeout (tracking, clientId, timeout.intValue()*1000);
        }
        catch (EDurableOperationException e)
        {
            // convert to MF exceptions
            throw new MFDurableOperationException (e.getErrorCode());
        }
    }

    // IMessageToken
    public static IMessage getMessage (IMessageHeaderToken ht)
                                      throws MFException
    {
        // validate component state
        s_component.validateState ((short) 3);
        s_component.validateBrokerActive();

        if (ht == null)
        {
            throw new IllegalArgumentException ("Invalid IMessageHeaderToken");
        }

	IMgram reply =null;
        byte[] result = null;

        try 
        {
	    // All three lookup keys come from the header token and identify one message of one
	    // subscription.
	    String jmsMessageID = RuntimeDataFactory.getMHTJMSMessageID(ht);
	    String originationBroker = 
                RuntimeDataFactory.getMHTOriginationBroker(ht);
	    long clientId = RuntimeDataFactory.getMHTClientId(ht);

	    // Fetches the full mgram, not just its header, so that it can be serialised into the bytes
	    // of the returned browse message.
	    reply = AgentRegistrar.getAgentRegistrar().getDurableManager().getMgram(jmsMessageID, clientId, originationBroker);

            // Decryption happens only when init created a message protection instance; a secure
            // mgram is decrypted if its broker handle is encrypted, and is then marked non-secure
            // in either case, so the bytes are written from the unsecured form.
            if (s_mp != null)
            {
                if ( reply.isSecure())
                {
                    if (reply.getBrokerHandle().isEncrypted())
                        reply.getBrokerHandle().decryptMessageWithMessageKey(s_mp);

                    reply.setMgramNonSecure();
                }
            }

            // convert the IMgram to a byte array
            IMgramConverter converter =
                    MgramFactory.getMgramConverter(26);
            ByteArrayOutputStream boas = new ByteArrayOutputStream();
            converter.deliver (reply, boas);
            result = boas.toByteArray();
        }
        catch (EDurableOperationException e)
        {
            // convert to MF exceptions
            throw new MFDurableOperationException (e.getErrorCode());
        }
        catch (Exception e)
        {
            MFException mfe = new MFException (e.getMessage());
            mfe.setLinkedException (e);
            throw mfe;
        }

        return RuntimeDataFactory.createBrowseMessage (result);
    }

    /**
     * Deletes one message from the subscription identified by the header token.
     */
    public static void removeMessage (IMessageHeaderToken ht)
                                      throws MFException
    {
        // validate component state
        s_component.validateState ((short) 3);
        s_component.validateBrokerActive();

        if (ht == null)
        {
            throw new IllegalArgumentException ("Invalid IMessageHeaderToken");
        }

        // The token fields are read outside the try block, so exceptions from these reads reach
        // the caller unwrapped.
        String jmsMessageID = RuntimeDataFactory.getMHTJMSMessageID(ht);
        String originationBroker = 
            RuntimeDataFactory.getMHTOriginationBroker(ht);
        long clientId = RuntimeDataFactory.getMHTClientId(ht);

        try {
            AgentRegistrar.getAgentRegistrar().getDurableManager().remove(jmsMessageID, 
                   clientId,
                   originationBroker);
        }
        catch (EDurableOperationException e)
        {
            // convert to MF exceptions
            throw new MFDurableOperationException (e.getErrorCode());
        }
        catch (Exception e)
        {
            MFException mfe = new MFException (e.getMessage());
            mfe.setLinkedException (e);
            throw mfe;
        }
    }

    /**
     * Returns only the header of one message, converted the same way as each entry in
     * getBrowseMessages.
     */
    public static IMessageHeader searchMessage (IMessageHeaderToken ht)
                                      throws MFException
    {
        // validate component state
        s_component.validateState ((short) 3);
        s_component.validateBrokerActive();

        if (ht == null)
        {
            throw new IllegalArgumentException ("Invalid IMessageHeaderToken");
        }

	IDurableHeaderInfo reply =null;

        String jmsMessageID = RuntimeDataFactory.getMHTJMSMessageID(ht);
        String originationBroker = 
            RuntimeDataFactory.getMHTOriginationBroker(ht);
        long clientId = RuntimeDataFactory.getMHTClientId(ht);

        try 
        {
	    reply = AgentRegistrar.getAgentRegistrar().getDurableManager().search(jmsMessageID, clientId, originationBroker);
        }
        catch (EDurableOperationException e)
        {
            // convert to MF exceptions
            throw new MFDurableOperationException (e.getErrorCode());
        }
        catch (Exception e)
        {
            MFException mfe = new MFException (e.getMessage());
            mfe.setLinkedException (e);
            throw mfe;
        }

        return RuntimeDataFactory.createMessageHeaderFromDurableHeader(reply);
    }

    /**
     * Builds the header token locally without contacting the durable manager; only the component
     * checks touch the broker.
     */
    public static IMessageHeaderToken createDurableMessageHeaderToken (String userId,
                                                                       String jmsClientId,
                                                                       String uniqueName,
                                                                       Boolean isConnectionConsumer,
                                                                       String messageId)
                                                                       throws MFException
    {
        // validate component state
        s_component.validateState ((short) 3);
        s_component.validateBrokerActive();

        if (userId == null)
        {
            userId = "";
        }

        if (uniqueName == null)
        {
            throw new IllegalArgumentException ("Invalid name");
        }

        if (jmsClientId == null)
        {
            jmsClientId = "";
        }

        if (isConnectionConsumer == null)
        {
            throw new IllegalArgumentException ("Invalid isConnectionConsumer");
        }

        if (messageId == null)
        {
            throw new IllegalArgumentException ("Invalid messageId");
        }

        // The JMS prefix is stripped so the token holds the bare ID, e.g. "ID:abc" becomes "abc";
        // an ID without the prefix is kept as is.
        if (messageId.startsWith ("ID:"))
        {
            // remove the prefix
            messageId = messageId.substring (3);
        }

	String appId = SessionConfig.createDurableAppid(jmsClientId, uniqueName, isConnectionConsumer);
	long clientId = AddrUtil.stringToClientId(userId, appId);

        return RuntimeDataFactory.createMessageHeaderToken (messageId,
                                                clientId,
                                                null);
    }

    /**
     * Performs only the null checks itself; the component state checks run in the delegated call.
     */
    public static IMessageHeaderToken createDurableMessageHeaderTokenDSD (IDurableSubscriptionData dsd,
                                                                         String messageId)
                                                                      throws MFException
    {
        if (dsd == null)
        {
            throw new IllegalArgumentException ("Invalid IDurableSubscriptionData");
        }

        if (messageId == null)
        {
            throw new IllegalArgumentException ("Invalid String");
        }

        return createDurableMessageHeaderToken (dsd.getUser(),
                                                dsd.getClientID(),
                                                dsd.getSubscriptionName(),
                                                new Boolean (dsd.isConnectionConsumer()),
                                                messageId);
    }

    /**
     * Releases the browser reserved by createDurableBrowseToken, using the token's tracking value
     * and client ID.
     */
    public static void closeBrowser (IBrowseToken token)
                                            throws MFException
    {
        // validate component state
        s_component.validateState ((short) 3);
        s_component.validateBrokerActive();

        if (token == null)
        {
            throw new IllegalArgumentException ("Invalid IBrowseToken");
        }

        try 
        {
            String tracking = RuntimeDataFactory.getBrowseTokenTracking(token);
            long clientId = RuntimeDataFactory.getBrowseTokenClientId(token);
            AgentRegistrar.getAgentRegistrar().getDurableManager().unreserveBrowser (tracking, clientId);
        }
        catch (EDurableOperationException e)
        {
            // convert to MF exceptions
            throw new MFDurableOperationException (e.getErrorCode());
        }
        catch (Exception e)
        {
            MFException mfe = new MFException (e.getMessage());
            mfe.setLinkedException (e);
            throw mfe;
        }
    }

    public static void deleteDurableSubscriptions(String user, ArrayList durableSubscriptions)
    throws MFException{
    	
        // validate component state
        s_component.validateState ((short) 3);
        s_component.validateBrokerActive();
        
        if (user == null)
        {
            user = "";
        }

        // User names are passed to the registrar with '$' in place of '.', so "a.b" becomes "a$b";
        // getUsersWithDurableSubscriptions maps them back.
        if (user.indexOf(".") != -1)
        	user = user.replace('.','$');
    	
		try{
			AgentRegistrar.getAgentRegistrar().deleteDurableSubscriptions(user, durableSubscriptions);
		}catch(Exception e){
	        // The wrapper carries no message of its own; the cause is reachable only as the linked
	        // exception.
	        MFException mfe = new MFException ();
	        mfe.setLinkedException (e);
	        throw mfe;			
		}
    	
    }
    
    public static ArrayList getDurableSubscriptions(String user)
    throws MFException{

        // validate component state
        s_component.validateState ((short) 3);
        s_component.validateBrokerActive();
        
    	// On any Throwable, including errors, the stack trace is printed and an empty list is
    	// returned rather than an exception thrown.
    	try{
	        if (user == null)
	        {
	            user = "";
	        }
		      // The same '.' to '$' mapping as in deleteDurableSubscriptions, so both look up the
		      // same stored name.
		      if (user.indexOf(".") != -1)
		      	user = user.replace('.','$');	    	
    		return AgentRegistrar.getAgentRegistrar().getDurableSubscriptions(user);
    		
    	}catch(Throwable e){
    		e.printStackTrace();
    		return new ArrayList();
    	}
    }
    
    public static ArrayList getUsersWithDurableSubscriptions(String prefix)
    throws MFException{

        // validate component state
        s_component.validateState ((short) 3);
        s_component.validateBrokerActive();
   	
    	// The prefix is passed through unchanged, without the '.' to '$' mapping applied to user
    	// names elsewhere.
    	ArrayList al = AgentRegistrar.getAgentRegistrar().getUsersWithDurableSubscriptions(prefix);
        // A null list is returned as null.
        if (al==null)
			return al;
        
	    // Iterating over an array copy lets the list itself be changed inside the loop.
	    Object[] users = al.toArray();
	    if (users == null || users.length<=0)
	    	return al;
	    
	    String s=null;
	    for (int i=0;i<users.length;i++)
	    {
	    	s = (String)users[i];
	    	if (s != null)
	    	{
	    		// A name with '$' is removed and its dotted form appended, so "a$b" becomes "a.b"
	    		// and moves to the end of the list; remove drops only the first equal entry.
	    		if (s.indexOf("$") != -1)
	    		{
	    			al.remove(s);
	    			al.add(s.replace('$', '.'));
	    		}
	    	}
	    }
        
        return al;
    }
}
