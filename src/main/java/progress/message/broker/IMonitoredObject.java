package progress.message.broker;
/**
 * An object watched by the broker's watchdog thread: once its expiration time has passed, the
 * watchdog stops watching it and calls timeOutExpired.
 */
public interface IMonitoredObject
{
    /** @return the time (milliseconds since the epoch) at which the object times out */
    public long getExpirationTime();

    /**
     * Called once the expiration time has passed; the watchdog no longer watches the object then.
     */
    public void timeOutExpired() throws InterruptedException;
}
