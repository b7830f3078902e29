package progress.message.broker;

public interface IMinEnqueuePriorityListener
{
}
