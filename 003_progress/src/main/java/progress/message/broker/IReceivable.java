package progress.message.broker;

/**
 * DOC
 */
public interface IReceivable
{

}
