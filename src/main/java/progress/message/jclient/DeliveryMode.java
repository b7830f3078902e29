package progress.message.jclient;

/**
 * The product's delivery modes beyond PERSISTENT and NON_PERSISTENT: non-persistent sends forced
 * synchronous or asynchronous, non-persistent messages replicated to a standby broker, and
 * discardable messages.
 */
public interface DeliveryMode extends javax.jms.DeliveryMode
{
    /**
     * The numbers start at 3 because javax.jms.DeliveryMode already uses 1 (NON_PERSISTENT) and 2
     * (PERSISTENT).
     */
    public static final int NON_PERSISTENT_SYNC = 3;
    public static final int NON_PERSISTENT_ASYNC = 4;
    public static final int NON_PERSISTENT_REPLICATED = 5;
    public static final int DISCARDABLE = 6;
}
