package progress.message.broker;

/**
 * A queue whose messages expire.
 */
public interface IExpirable
{

}
