package progress.message.broker.durable;

import progress.message.zclient.ISubject;
import progress.message.zclient.Label;

/**
 * What a cluster-wide durable subscription is: its subscriber, subject, selector and the broker it
 * is active on.
 */
public interface ICWADSInfo
{
    /**
     * Only getters: nothing about a subscription can be changed through this interface.
     */
    public String getActiveAppid();
    public String getActiveUid();
    public String getAppid();
    public boolean getDurableSMO();
    public long getId();
    public boolean getIsResumable();
    public Label getLabel();
    public String getPreviousAppid();
    public String getPreviousUid();
    public long getRestoringBrokerId();
    public long getRootClientId();
    public String getSelector();
    public boolean getSelectorAtBroker();
    public String getSenderAppid();
    public String getSenderUid();
    public ISubject getSubject();
    public long getTTE();
    public long getTimestamp();
    public int getType();
    public String getUid();
}
