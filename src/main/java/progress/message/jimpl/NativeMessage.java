package progress.message.jimpl;

import progress.message.zclient.Envelope;

/**
 * A message received with the native body type (sent by a non-JMS client of the broker): a plain
 * message whose body is left as the raw wire body.
 */
public class NativeMessage extends Message
{
    /**
     * Only the envelope is kept; its body stays the raw wire body, undecoded.
     */
    public NativeMessage(Envelope envelope)
    {
        super(envelope);
    }
}
