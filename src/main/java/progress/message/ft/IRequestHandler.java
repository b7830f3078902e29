package progress.message.ft;

import progress.message.msg.IMgram;

/**
 * Handles one kind of request a broker of a fault-tolerant pair receives from its peer over the
 * replication connection. Handlers are registered with the ReplicationManager under the request's
 * subject; the connection manager acknowledges the request, then hands it to the handler.
 */
public interface IRequestHandler
{
    /**
     * Runs only after the connection manager has acknowledged m; the subject of m chose this
     * handler.
     */
    public void handleRequest(IMgram m);
}
