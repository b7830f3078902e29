package progress.message.jclient;

/**
 * Told of each change of a fault-tolerant connection's state: 0 active (reconnected),
 * 1 reconnecting, 2 failed, 3 closed.
 */
public interface ConnectionStateChangeListener
{
    /**
     * The state is one of 0 to 3, as listed above.
     */
    public void connectionStateChanged(int state);
}
