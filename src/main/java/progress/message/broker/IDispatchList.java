package progress.message.broker;

/**
 * A list of messages waiting to be dispatched.
 */
public interface IDispatchList
{

}
