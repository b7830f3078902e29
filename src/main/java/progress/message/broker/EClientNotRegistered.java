package progress.message.broker;

/**
 * The broker's "client not registered" error: the client id names no client context registered
 * with the broker. It is the client library's EClientNotRegistered (same error id), with the
 * broker's constructor that takes the client id.
 */
public class EClientNotRegistered extends progress.message.client.EClientNotRegistered
{
    public EClientNotRegistered()
    {
        super();
    }

    public EClientNotRegistered(long clientId)
    {
        // The detail names the client: id 42 gives "client id 42".
        super("client id " + clientId);
    }
}
