/*
 * Holds the latest database compact status in a lazily created single instance and sends a
 * management notification each time the status changes to a different value. Statuses are
 * CompactStatus objects compared by reference, so setting the current status again sends nothing.
 * The stored status is updated even when no broker component context exists, in which case no
 * notification is sent.
 */
package progress.message.broker;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;
import com.bradetec.mq.mgmtapi.runtime.ICompactStatusConstants;

/**
 * CompactStatusMonitor is used to keep last compact status. It is used
 * to generate notifications when compact is initiated and completed.
 */
public 
class 
CompactStatusMonitor
{
    static CompactStatusMonitor instance;
    /**
     * Starting at NOT_APPLICABLE means a first setStatus(NOT_APPLICABLE) sends no notification.
     */
    CompactStatus currentStatus = CompactStatus.NOT_APPLICABLE;

    static 
    CompactStatusMonitor
    getInstance()
    {
        // The instance is created on the first call to any static accessor.
        if (instance==null)
            instance = new CompactStatusMonitor();
        return instance;
    }

    /** 
     * @return Returns the currentStatus.
     */
    public static CompactStatus getStatus() {
        return CompactStatusMonitor.getInstance().currentStatus;
    }

    /** 
     * Method setStatus. Will fire a new notification if status has
     * changed
     */
    public static void setStatus(CompactStatus status)
    {
        setStatus(status, null);
    }

    public static void setStatus(CompactStatus status, Throwable th)
    {
        // This is a reference comparison, so a separately built CompactStatus with the same id
        // still counts as a change.
        if (getInstance().currentStatus!=status)
        {
            // The new status is stored before notifying, so it is kept even if no notification can
            // be sent.
            getInstance().currentStatus = status;
            fireNotification(status, th);
        }
    }

    static void fireNotification(CompactStatus status, Throwable th)
    {
        IComponentContext context =
            BrokerComponent.getComponentContext();
        if (context==null)
        {
            return;
        }
        else
        {
            // COMPLETED_FAILED is reported at level 2 and every other status at level 3.
            int level = 3;
            if (status == CompactStatus.COMPLETED_FAILED)
                level = 2;
            // The boxed id and the display name are passed to the notification along with the
            // optional throwable.
            BrokerManagementNotificationsHelper.sendDbCompactNotification(
                status.id, status.name, th, level);
        }
    }    

    public static
    class
    CompactStatus
    implements ICompactStatusConstants
    {
        final String name;
        final Integer    id;

        CompactStatus(int id, String name)
        {
            // The id is boxed once here, so getId returns the same Integer object on each call.
            this.id = new Integer(id);
            this.name = name;
        }

        /** 
         * @return Returns the id.
         */
        public Integer getId() {
            return id;
        }

        /** 
         * @return Returns the name.
         */
        public String getName() {
            return name;
        }    

        /**
         * The four fixed statuses carry ids 1 to 4.
         */
        public static final CompactStatus NOT_APPLICABLE =
            new CompactStatus(1, "Not applicable");
        public static final CompactStatus IN_PROGRESS =
            new CompactStatus(2, "in progress");
        public static final CompactStatus COMPLETED_OK =
            new CompactStatus(3, "successfull");
        public static final CompactStatus COMPLETED_FAILED =
            new CompactStatus(4, "failed");
    }

}
