package progress.message.broker.gs;

/**
 * DOC
 */
public interface IGSPropagationRule
{

}
