package progress.message.broker;

/**
 * Started a broker state change and is told when it completed or failed.
 */
public interface IStateController
{
    /**
     * Both calls carry the state asked for; stateChangeFailed adds the cause.
     */
    public void stateChangeComplete(int state);
    public void stateChangeFailed(Throwable t, int state);
}
