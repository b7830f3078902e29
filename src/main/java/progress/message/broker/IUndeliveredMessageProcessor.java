package progress.message.broker;

/**
 * Takes the messages that could not be delivered (to the dead message queue).
 */
public interface IUndeliveredMessageProcessor
{

}
