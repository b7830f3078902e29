/*
 * Handles an admin request to stop delivery to one client, whose id is parsed from the message
 * subject. An empty reply acknowledges the stop.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

final class StopDelivery implements IMessageHandler
{
  private AgentRegistrar m_reg;

  StopDelivery ( AgentRegistrar reg )
  {
    m_reg = reg;
  }

  public void handleMessage ( Session s, Envelope e )
  {
    try {
      long id = AddrUtil.getIdFromAdmin( e.getSubject() );

      try {
        // If the client is no longer registered, the request is dropped with no reply and no log
        // entry.
        m_reg.getClient( id ).stopDelivery();
        s.reply( new Message(), e );

      } catch ( EClientNotRegistered x ) {}
      //  This client must have gone away. Let it go !

    } catch ( EInvalidAdminAddress x ) {
      // A badly formed subject gets no reply and is only logged.
      BrokerComponent.getComponentContext().logMessage( x, 2 );
    } catch ( EGeneralException x ) {
      if (!Broker.isInShutdown()) {
          BrokerComponent.getComponentContext().logMessage( x, 2 );
      }
    }
  }
}
