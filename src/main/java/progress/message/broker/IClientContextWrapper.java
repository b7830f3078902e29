package progress.message.broker;


/**
 * A client context that wraps another one (its delegate) and passes on the calls it does not
 * handle itself; the outermost wrapper of a chain is the delegator of every level below it.
 */
public interface IClientContextWrapper extends IClientContext
{
  /**
   * Calls this wrapper does not handle go to the context set here.
   */
  public void setDelegate(IClientContext cc);
  public IClientContext getDelegate();
  public IClientContextWrapper getParentDelegator(IClientContext child);
  /**
   * Takes a wrapper out of the chain and returns a client context.
   */
  public IClientContext removeFromDelegationTree(IClientContextWrapper delegator);
}
