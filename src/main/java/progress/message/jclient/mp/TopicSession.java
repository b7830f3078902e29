package progress.message.jclient.mp;

/** A managed client topic session. */
public interface TopicSession extends Session, progress.message.jclient.TopicSession
{
}
