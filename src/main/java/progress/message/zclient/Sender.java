package progress.message.zclient;

import progress.message.msg.IMgram;

/**
 * The thread that writes a connection's mgrams to its socket.
 */
public abstract class Sender extends DebugThread {
  /**
   * Subclasses do the writing; send only queues the mgram for this thread.
   */
  protected Sender(String name) {
    super(name);
  }

  /** Queues an mgram to be written. */
  public abstract void send(IMgram m);

  /** The peer takes only mgrams of this priority or higher on the channel for now. */
  public abstract void setMinSendPriority(byte priority, int channel);
}
