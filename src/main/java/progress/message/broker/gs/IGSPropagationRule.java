package progress.message.broker.gs;

/**
 * A rule that says to which brokers a global subscription is propagated.
 */
public interface IGSPropagationRule
{

}
