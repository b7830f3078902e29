/*
 * Handles a request that adds or updates one routing connection in the registrar's routing config,
 * and replies with a success flag. The request body is a serialized RoutingConnectionInfo followed
 * by a boolean that says whether the password is to be copied. A reply goes back whether the
 * update worked or not. Errors outside the update, such as sending the reply, are only logged, and
 * not while the broker is shutting down.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * 
 * SetRouting will add or update an existing routing entry
 * within the broker
 */

public final class SetRouting 
    extends DebugObject
    implements IMessageHandler
{
  private AgentRegistrar m_reg;

  SetRouting ( AgentRegistrar reg )
  { 
      super(DebugState.GLOBAL_DEBUG_ON ? "SetRouting" : null);
      m_reg = reg;
  }
  
  public void handleMessage ( Session session, Envelope envelope )
  {
      if (DEBUG) debug("Entered SetRouting");
      try {
	  Message msg = envelope.getMessage();

	  Message rep = new Message();
	  try {
	      // Get the route info
	    RoutingConnectionInfo r =  new RoutingConnectionInfo();
	    r.unserialize(msg);
	    boolean setPassword = msg.readBoolean();

	    // Entries are matched by routing node name, and no match means the entry is new and is
	    // stored as received.
	    RoutingConnectionInfo old_r = m_reg.getRoutingConfig().getRoutingConnection(r.getRoutingNodeName());
	    boolean newRouting = old_r == null;
	      if (newRouting) {
		  // Create new routing
		m_reg.getRoutingConfig().setRoutingConnection(r);
	      } else {
		  // Update routing info
		 old_r.setConnectionURLs(r.getConnectionURLs());
		 old_r.setUserName(r.getUserName());
		 old_r.setLoadBalance(r.isLoadBalance());
		 old_r.setSequentialLoadBalancing(r.isSequentialLoadBalancing());
		 old_r.setTimeout(r.getTimeout()); 
		 old_r.setForwardRoutings(r.isForwardRoutings());
		 old_r.setStaticRouting(r.isStaticRouting());
		old_r.setOutboundBrokerName(r.getOutboundBrokerName());
		old_r.setRoutingAcceptor(r.getRoutingAcceptor());
		  // The stored password is kept unless the flag is set, so a request can change the other
		  // fields without resending the password.
		  if (setPassword) {
		    old_r.setPassword(r.getPassword());
		  }
		  m_reg.getRoutingConfig().setRoutingConnection(old_r);
	      }
	      rep.writeBoolean(true);
	  } catch (Exception e) {
	      // A fresh message makes the failure reply exactly false followed by the exception
	      // object, whatever was written before the failure.
	      rep = new Message();
	      rep.writeBoolean(false);
	      rep.writeObject(e);
	  }
	  
	  session.reply ( rep, envelope );

      } catch ( EGeneralException e ) {
	if (!Broker.isInShutdown()) {
	    BrokerComponent.getComponentContext().logMessage(e, 2);
	}
      } catch ( IOException e ) {
	if (!Broker.isInShutdown()) {
	    BrokerComponent.getComponentContext().logMessage ( e, 2 );
	}
      }
  }
}
