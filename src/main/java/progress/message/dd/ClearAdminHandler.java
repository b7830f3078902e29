package progress.message.dd;

import progress.message.broker.Broker;
import progress.message.client.EGeneralException;
import progress.message.db.EDatabaseException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class ClearAdminHandler
    implements IMessageHandler
{
    // IMessageHandler methods

    /**
     * handleMessage
     * 
     * @param session -
     * @param env -
     */
    public void
    handleMessage(
        Session session,
        Envelope env )
    {
        try {
            // When detection is disabled, no reply is sent to the requester.
            if ( NoDupDetectDb.isEnabled() ) {
                NoDupDetectDbConnection con = NoDupDetectDb.getConnection() ;
                con.deleteAll() ;
                // An empty reply tells the requester that the table has been cleared.
                session.reply(new Message(), env) ;
            }
        } catch (EDatabaseException e) {
            e.printStackTrace() ;
        } catch (EGeneralException e) {
            // ignore while the broker is shutting down
            if (!Broker.isInShutdown())
               e.printStackTrace() ;
        }
    } // end of ClearAdminHandler.handleMessage( Session, Envelope )


} // end of class ClearAdminHandler
