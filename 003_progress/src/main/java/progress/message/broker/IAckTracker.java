package progress.message.broker;

/**
 * Tracks the acknowledgement of a message received once and only once.
 */
public interface IAckTracker
{

}
