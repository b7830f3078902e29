package progress.message.broker;

/**
 * A queue whose receivers and browsers may use message selectors.
 */
public interface ISelectable
{

}
