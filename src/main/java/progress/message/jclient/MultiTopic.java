package progress.message.jclient;

/** A multi-destination of topics, created by Session.createMultiTopic. */
public interface MultiTopic extends MultiDestination
{
}
