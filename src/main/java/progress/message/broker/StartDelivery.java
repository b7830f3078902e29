package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

final class StartDelivery implements IMessageHandler
{
  private AgentRegistrar m_reg;

  StartDelivery ( AgentRegistrar reg )
  {
    m_reg = reg;
  }

  public void handleMessage ( Session s, Envelope e )
  {
    long id;

    try {
      // The client id is parsed from the admin subject. An EInvalidAdminAddress means the subject
      // is malformed, and then no reply is sent.
      id = AddrUtil.getIdFromAdmin( e.getSubject() );
      // if the exception occurs here, then the 
      // subject itself is incorrectly formatted.
    
      try {
        // A reply is sent only when startDelivery returns true; otherwise the caller gets no
        // acknowledgement from here.
        if ( m_reg.getClient( id ).startDelivery( e ) ) 
        {
	  // Delivery has started; acknowledge the request.
	  s.reply( new Message(), e );
        }

      } catch ( EClientNotRegistered x ) { 
	  // Client must have gone away, ignore
	  s.reply ( new Message(), e );
      }

    } catch ( EInvalidAdminAddress x ) {
       BrokerComponent.getComponentContext().logMessage( x, 2 );
    } catch ( EGeneralException x ) {
	if (!Broker.isInShutdown()) {
	    BrokerComponent.getComponentContext().logMessage( x, 2 );
	}
    }
  }
}
