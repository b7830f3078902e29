package progress.message.jclient.mp;

/** A managed client topic publisher. */
public interface TopicPublisher extends MessageProducer, javax.jms.TopicPublisher
{
}
