package progress.message.broker.gs;

import progress.message.util.IndexedList;

/**
 * A global subscription request to or from another broker.
 */
public interface IGSRemoteRequest
{
    /**
     * The broker the request goes to or comes from.
     */
    public String getRemoteNodeName();
    public String getUniqueKey();
    public String opStr();
    public boolean preNodeQueueInsertionInterceptor(IndexedList list);
}
