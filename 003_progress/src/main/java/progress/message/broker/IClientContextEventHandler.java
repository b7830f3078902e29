package progress.message.broker;

/**
 * DOC
 */
public interface IClientContextEventHandler
{
    public String getEventHandlerId();
    public void onCreation(String uid);
    public void onDecrement(String uid);
    public void onIncrement(String uid);
    public void onRemoval(String uid);
}
