/*
 * Serves part of the broker log. It reads a hash, an offset and a line count from the request and
 * asks the Redirector for that extract. It replies with the extract's hash, offset, text and more
 * flag. Reply failures are logged unless the broker is shutting down.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class GetBrokerLog implements IMessageHandler
{
    GetBrokerLog(AgentRegistrar reg) {
	m_reg = reg;
    }

    public void handleMessage(Session s, Envelope env) {
	try {
	    // The request fields must be read in the order the requester wrote them: int, long, int.
	    Message request = env.getMessage();
	    // extract parameters
	    int hash = request.readInt();
	    long offset = request.readLong();
	    int lines = request.readInt();

	    // get data
	    Redirector.LogExtract logExtract = Redirector.redirector.
		getLogExtract(hash, offset, lines);
	    // Reply fields are written as int, long, UTF string and boolean, and the reader must use
	    // the same order.
	    Message reply = new Message();
	    reply.writeInt(logExtract.hash);
	    reply.writeLong(logExtract.offset);
	    reply.writeUTF(logExtract.extract);
	    reply.writeBoolean(logExtract.more);
	    s.reply(reply, env);
        } catch (EGeneralException e) {
	    if(!Broker.isInShutdown()) {
		BrokerComponent.getComponentContext().logMessage(e, 2);
            }
	} catch (IOException e) {
	    if(!Broker.isInShutdown()) {
		BrokerComponent.getComponentContext().logMessage(e, 2);
            }
	}
    }

    private AgentRegistrar m_reg;
}
