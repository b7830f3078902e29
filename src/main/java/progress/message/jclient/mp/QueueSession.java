package progress.message.jclient.mp;

/** A managed client queue session. */
public interface QueueSession extends Session, progress.message.jclient.QueueSession
{
}
