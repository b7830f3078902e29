package progress.message.broker;

/**
 * A queue that reuses its recycled elements.
 */
public interface IRecycler
{

}
