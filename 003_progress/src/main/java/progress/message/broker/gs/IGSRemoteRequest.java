package progress.message.broker.gs;

import progress.message.util.IndexedList;

/**
 * DOC
 */
public interface IGSRemoteRequest
{
    public String getRemoteNodeName();
    public String getUniqueKey();
    public String opStr();
    public boolean preNodeQueueInsertionInterceptor(IndexedList list);
}
