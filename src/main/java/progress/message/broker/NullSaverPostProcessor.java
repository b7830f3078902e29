/*
 * Implements ISaverPostProcessor with a doPostProcessing that does nothing.
 */
package progress.message.broker;

public class NullSaverPostProcessor implements ISaverPostProcessor
{
	public void doPostProcessing() throws InterruptedException
	{
		//NO-OP
	}
}
