package progress.message.broker;

/**
 * An object watched by the broker's monitoring.
 */
public interface IMonitoredObject
{

}
