package progress.message.broker;

/**
 * Is told when client contexts of a user are created and released.
 */
public interface IClientContextEventHandler
{
    /**
     * Each callback is keyed by user id, not by client context.
     */
    public String getEventHandlerId();
    public void onCreation(String uid);
    public void onDecrement(String uid);
    public void onIncrement(String uid);
    public void onRemoval(String uid);
}
