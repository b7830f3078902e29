package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.db.EDatabaseException;
import progress.message.db.EInvalidConfiguration;
import progress.message.dd.NoDupDetectDb;
import progress.message.dd.NoDupDetectDbConnection;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/*
 * Handler that updates the lifespan and the state of a channel record of a
 * transaction in the duplicate detection database and replies with a status code.
 */
public final class UpdateChannelTransactionNoDup implements IMessageHandler
{

    private AgentRegistrar m_reg;
    /**
     * The connection is opened on the first request while the database is enabled, and reused for
     * every later request.
     */
    private NoDupDetectDbConnection m_ndConnection = null;

    public UpdateChannelTransactionNoDup( AgentRegistrar reg )
    {
        m_reg = reg;
    }

    public void handleMessage( Session s, Envelope env )
    {
        Message rep = new Message();
        Message req = env.getMessage();
        try
        {
            // The body order is transaction id, lifespan, channel state, channel id. A short or
            // bad body fails here, in the outer catch, and no reply is sent.
            String transactionId = req.readUTF();
            long lifespan = req.readLong();
            int channelState = req.readInt();
            String channelID = req.readUTF();
            
            try
            {
                if (NoDupDetectDb.isEnabled())
                {
                    if (m_ndConnection == null)
                        m_ndConnection = NoDupDetectDb.getConnection();
                    int result = m_ndConnection.updateChannelRecord(transactionId, lifespan, channelState, channelID);
                    
                    // Reply codes: 0 updated, 15 no record matched, 10 disabled or invalid
                    // configuration, 8 database error, 9 illegal argument, 5 other general error,
                    // 1 I/O error during the update.
                    if (result == 0)    // No records were updated.
                    {
                        rep.writeShort(15);
                    }
                    else
                    {
                        rep.writeShort(0);
                    }
                }
                else
                {
                    rep.writeShort(10);
                }
            }
            catch(EDatabaseException e)
            {
                rep.writeShort(8);
            }
            catch(EInvalidConfiguration e)
            {
                rep.writeShort(10);
            }
            catch(IllegalArgumentException e)
            {
                rep.writeShort(9);
            }
            catch(EGeneralException e)
            {
                rep.writeShort(5);
            }
            catch(IOException e)
            {
                rep.writeShort(1);
            }
            
            // The reply is sent only after one of the codes above has been written.
            s.reply(rep, env);
        }
        catch( IOException e )
        {
            // A failed read or reply is logged only while the broker is not shutting down.
            if ( !Broker.isInShutdown() ) {
                BrokerComponent.getComponentContext().logMessage(e, 2);
            }
        }
    }
}
