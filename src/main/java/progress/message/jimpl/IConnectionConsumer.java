package progress.message.jimpl;

import progress.message.zclient.Envelope;

/** A connection consumer as its server sessions see it: a message the session could not deliver goes back to it. */
public interface IConnectionConsumer
{
    /**
     * Gets the envelope back so the consumer can give it out again.
     */
    public void redeliver(Envelope env);
}
