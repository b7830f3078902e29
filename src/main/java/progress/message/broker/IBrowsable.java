package progress.message.broker;

/**
 * A queue whose messages can be browsed.
 */
public interface IBrowsable
{

}
