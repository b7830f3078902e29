package progress.message.broker;

/**
 * An object that can be reset and reused.
 */
public interface IRecyclable
{

}
