package progress.message.broker;

/**
 * A queue whose messages are saved to the database.
 */
public interface ISavable
{

}
