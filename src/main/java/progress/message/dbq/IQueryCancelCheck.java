package progress.message.dbq;

/**
 * Lets a long database query stop early: the query brackets its work with beginDbWork and
 * endDbWork and asks cancelQuery between steps.
 */
public interface IQueryCancelCheck
{
    /**
     * Polled between steps of a query; true tells the query to stop early.
     */
    public boolean cancelQuery();

    public void beginDbWork();

    public void endDbWork();
}
