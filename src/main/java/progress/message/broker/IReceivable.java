package progress.message.broker;

/**
 * A queue that receivers can take messages from.
 */
public interface IReceivable
{

}
