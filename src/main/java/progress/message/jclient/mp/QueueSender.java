package progress.message.jclient.mp;

/** A managed client queue sender. */
public interface QueueSender extends MessageProducer, javax.jms.QueueSender
{
}
