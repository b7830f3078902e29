package progress.message.net;

import java.io.IOException;

import progress.message.broker.IAcceptor;

/**
 * Takes over each socket an acceptor accepts.
 */
public interface ISocketHandler
{
    /**
     * Called for each accepted socket, together with the acceptor that accepted it.
     */
    void handleSocket(ISocket socket, IAcceptor acceptor) throws IOException;
}
