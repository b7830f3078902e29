package progress.message.jclient.mp;

/** A managed client queue receiver. */
public interface QueueReceiver extends MessageConsumer, progress.message.jclient.QueueReceiver
{
}
