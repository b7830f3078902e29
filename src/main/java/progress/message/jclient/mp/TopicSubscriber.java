package progress.message.jclient.mp;

/** A managed client topic subscriber. */
public interface TopicSubscriber extends MessageConsumer, javax.jms.TopicSubscriber
{
}
