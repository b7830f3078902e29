package progress.message.broker;

/**
 * Is told when the broker changes its state (startup, recovery, active, standby...).
 */
public interface IStateListener
{
    /**
     * Only stateChanged declares checked exceptions; callers of stateChanging need not handle any.
     */
    public void stateChanged(int newState) throws Exception;
    public void stateChanging(int newState);
}
