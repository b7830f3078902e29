package progress.message.jclient;

/** Constants of the connection factory's settings. */
public final class Constants
{
    /** ASYNCHRONOUS_DELIVERY_MODE: each send's delivery mode decides. */
    public static final Integer ASYNC_DELIVERY_MODE_DEFAULT = Integer.valueOf(0);
    /** ASYNCHRONOUS_DELIVERY_MODE: sends wait for the broker, except NON_PERSISTENT_ASYNC ones. */
    public static final Integer ASYNC_DELIVERY_MODE_DISABLED = Integer.valueOf(1);
    /** ASYNCHRONOUS_DELIVERY_MODE: sends do not wait, except NON_PERSISTENT_SYNC ones. */
    public static final Integer ASYNC_DELIVERY_MODE_ENABLED = Integer.valueOf(2);
    /** FLOW_TO_DISK: the broker's setting decides whether a subscriber's messages flow to disk. */
    public static final int FLOW_TO_DISK_USE_BROKER_SETTING = 0;
    /** FLOW_TO_DISK: the messages of a slow subscriber flow to disk. */
    public static final int FLOW_TO_DISK_ON = 1;
    /** FLOW_TO_DISK: they never flow to disk. */
    public static final int FLOW_TO_DISK_OFF = 2;

    /**
     * The constructor is private, and the class is final, so this is only a holder of constants
     * that cannot be created or extended.
     */
    private Constants()
    {
    }
}
